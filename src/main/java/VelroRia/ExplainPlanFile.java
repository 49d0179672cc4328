/*
 * Renders an explain-plan tree as a standalone dark-themed HTML page and, when a file path is set,
 * also writes that page to disk. toHtml holds the inherited lock while ExplainHtml.render builds
 * the page in one StringBuilder: head and styles, a title, each node from renderNode, a legend bar
 * and a small script. renderNode picks a CSS category through classifyOperation and an icon letter
 * through iconCode, emits the node's details, then recurses into its children. renderSliceViewer
 * adds tabbed panels that the script switches on click.
 */
package VelroRia;

import java.util.List;

public class ExplainPlanFile extends ExplainStatement {
	
	public ExplainPlanFile(int level, String fileName,
			boolean append) {
		super(level, fileName, append);
	}

	@Override
	public String toHtml() {
		// The page is rendered and written under the shared lock, so callers using this lock never
		// write the file at the same time. A failed write is swallowed and the rendered HTML is
		// still returned, so callers cannot tell whether the file was written.
		synchronized (lock) {
			String content = ExplainHtml.render(getRoot());
			if (!StringUtil.isNullOrEmpty(filePath)) {
				try {
					StringUtil.prepareFile(filePath);
					StringUtil.writeFile(content, filePath, false);
				} catch (Exception ex) {
					// write failures are ignored
				}
			}
			return content;
		}
	}

	/**
	 * Stateless helper with only static methods; render is the single entry point and builds the
	 * whole page in memory before returning it.
	 */
	public static class ExplainHtml {
		/**
		 * A null root still yields a complete page: the heading, a plan container holding only the
		 * summary bar, and the script. The script must come after the plan, because appendScript
		 * also closes body and html.
		 */
		public static String render(final ExplainStatement.ExplainNode root) {
			 StringBuilder builder = new  StringBuilder();
			appendHead(builder);
			builder.append("<h1>EXPLAIN QUERY PLAN</h1>").append("\n");
			builder.append("<div class=\"plan\">").append("\n");
			if (root != null) {
				renderNode(builder, root, true);
			}
			appendSummaryBar(builder);
			builder.append("</div>").append("\n");
			appendScript(builder);
			return builder.toString();
		}

		/**
		 * Each node becomes one div with class node- plus its category, which selects one of the
		 * five colour schemes in the stylesheet. Children are emitted after the parent's closing
		 * div, not inside it, each behind a connector arrow. The tree is therefore flattened
		 * depth-first: a root with children A and B, where A has child C, renders as root, A, C, B
		 * in one column.
		 */
		private static void renderNode(StringBuilder builder, final ExplainStatement.ExplainNode node, final boolean hasSql) {
			final  String type = classifyOperation(node);
			final  String icon = iconCode(node, type);
			builder.append("<div class=\"node node-").append(type).append("\">").append("\n");
			builder.append("  <div class=\"node-header\">").append("\n");
			builder.append("    <div class=\"node-icon\">").append(escapeHtml(icon)).append("</div>").append("\n");
			builder.append("    <div class=\"node-title\">").append(escapeHtml(operationLabel(node))).append("</div>").append("\n");
			final  String badge = opIdBadge(node);
			// opIdBadge returns an empty string when the node has no id, which suppresses the
			// badge.
			if (!StringUtil.isNullOrEmpty(badge)) {
				builder.append("    <div class=\"node-badge\">").append(escapeHtml(badge)).append("</div>").append("\n");
			}
			builder.append("  </div>").append("\n");
			// Detail lines follow a fixed order: pushing level, then details, access info and
			// conditions in list order, then any error.
			if (!StringUtil.isNullOrEmpty(node.pushingLevel)) {
				builder.append("  <div class=\"node-detail\">").append(escapeHtml("Pushing_Level")).append(": ").append(escapeHtml(node.pushingLevel)).append("</div>").append("\n");
			}
			for(int i = 0;i<node.details.size();i++) {
				final String detail = node.details.get(i);
				builder.append("  <div class=\"node-detail\">").append(escapeHtml(detail)).append("</div>").append("\n");
			}
			for( int i = 0;i<node.accessInfo.size();i++) {
				final String info = node.accessInfo.get(i);
				builder.append("  <div class=\"node-detail\">").append(escapeHtml(info)).append("</div>").append("\n");
			}
			for( int i = 0;i<node.conditions.size();i++) {
				final String cond  = node.conditions.get(i);
				builder.append("  <div class=\"node-detail\">").append(escapeHtml(cond)).append("</div>").append("\n");
			}
			// The error line shows only when a message exists; a null error type then shows as
			// empty parentheses.
			if (!StringUtil.isNullOrEmpty(node.errorMessage)) {
				builder.append("  <div class=\"node-detail\">").append(escapeHtml("exception")).append(" (").append(escapeHtml(node.errorType)).append("): ").append(escapeHtml(node.errorMessage)).append("</div>").append("\n");
			}
			// The metrics row appears only if execution time or impact is set. Execution time gets
			// an ms suffix, so 12 renders as Execution: 12 ms.
			if (!StringUtil.isNullOrEmpty(node.executionTime) || !StringUtil.isNullOrEmpty(node.impact)) {
				builder.append("  <div class=\"node-metrics\">").append("\n");
				if (!StringUtil.isNullOrEmpty(node.executionTime)) {
					builder.append("    <span class=\"metric-pill\">Execution: ").append(escapeHtml(node.executionTime)).append(" ms</span>").append("\n");
				}
				if (!StringUtil.isNullOrEmpty(node.impact)) {
					builder.append("    <span class=\"metric-pill\">Impact: ").append(escapeHtml(node.impact)).append("</span>").append("\n");
				}
				builder.append("  </div>").append("\n");
			}
			// All unsupported items go into one group under a fixed Unsupported title, using the
			// where-styled classes, with each item escaped as its own tag.
			if (!node.unsupported.isEmpty()) {
				builder.append("  <div class=\"unsupported-list\">").append("\n");
				builder.append("    <div class=\"unsupported-group\">").append("\n");
				final  String title = "Unsupported";
				final  String groupClass = "group-label-where";
				builder.append("      <div class=\"unsupported-group-title ").append(groupClass).append("\">").append(title).append("</div>").append("\n");
				final  String tagClass = "tag-where";
				for(int i = 0;i<node.unsupported.size();i++) {
					final String item = node.unsupported.get(i);
					builder.append("      <span class=\"unsupported-tag ").append(tagClass).append("\">").append(escapeHtml(item)).append("</span>").append("\n");
				}
				builder.append("    </div>").append("\n");
				builder.append("  </div>").append("\n");
			}
			if (!StringUtil.isNullOrEmpty(node.sql)) {
				builder.append("  <div class=\"node-sql\">").append(escapeHtml(node.sql)).append("</div>").append("\n");
			}
			// Skipped for an empty list, so no empty tab bar is drawn.
			if (!node.slices.isEmpty()) {
				renderSliceViewer(builder, node.slices);
			}
			builder.append("</div>").append("\n");
			final List<ExplainNode> childNodes = node.children;
			for (int i = 0; i < childNodes.size(); i++) {
				builder.append("<div class=\"connector\"><div class=\"arrow-down\"></div></div>").append("\n");
				renderNode(builder, childNodes.get(i), false);
			}
		}

		private static void renderSliceViewer(StringBuilder builder, final List<String> slices) {
			builder.append("  <div class=\"slice-viewer\">").append("\n");
			builder.append("    <div class=\"slice-tabs\">").append("\n");
			// Tabs are numbered from zero, so three slices give Slice 0, Slice 1 and Slice 2. Only
			// index 0 is marked active on both its tab and its panel, and the stylesheet hides
			// every panel not marked active, so the first slice shows on load.
			for (int i = 0; i < slices.size(); ++i) {
				builder.append("      <button class=\"slice-tab").append(i == 0 ? " active" : "").append("\">Slice ").append(StringUtil.intToString(i)).append("</button>").append("\n");
			}
			builder.append("    </div>").append("\n");
			for (int i = 0; i < slices.size(); i++) {
				builder.append("    <div class=\"slice-panel").append(i == 0 ? " active" : "").append("\">").append(escapeHtml(slices.get(i))).append("</div>").append("\n");
			}
			builder.append("  </div>").append("\n");
		}

		private static String classifyOperation(final ExplainStatement.ExplainNode node) {
			// Checks run in a fixed order and the first match wins, so an operation mentioning
			// both pushing and join is push, and execute evaluation is eval. Matching is on
			// lower-cased substrings, so a word such as group counts as client even inside a
			// longer word. A null, empty or unmatched operation falls back to info.
			final String op = node.operation == null ? "" : StringUtil.toLowerCase(node.operation);
			if (StringUtil.isNullOrEmpty(op)) {
				return "info";
			}
			if (op.indexOf("pushing") >= 0 || op.indexOf("push down") >= 0) {
				return "push";
			}
			if (op.indexOf("evaluation") >= 0 || op.indexOf("evaluate") >= 0) {
				return "eval";
			}
			if (op.indexOf("sort") >= 0 || op.indexOf("group") >= 0 || op.indexOf("slice") >= 0 || op.indexOf("slicing") >= 0 || op.indexOf("join") >= 0 || op.indexOf("aggregate") >= 0) {
				return "client";
			}
			if (op.indexOf("input") >= 0 || op.indexOf("subquery") >= 0 || op.indexOf("execute") >= 0 || op.indexOf("entering execmodel") >= 0 || op.indexOf("prepare to execute") >= 0) {
				return "input";
			}
			return "info";
		}

		private static String iconCode(final ExplainStatement.ExplainNode node,final  String type) {
			// Keyword checks on the operation come first and override the category, so an eval
			// node whose operation mentions result gets R, not E. The fragment slic catches both
			// slice and slicing. Only when no keyword matches does the category decide, and info
			// or any other value gets *.
			final String op = node.operation == null ? "" : StringUtil.toLowerCase(node.operation);
			if (op.indexOf("subquery") >= 0) {
				return "S";
			}
			if (op.indexOf("slic") >= 0) {
				return "H";
			}
			if (op.indexOf("join") >= 0) {
				return "J";
			}
			if (op.indexOf("sort") >= 0 || op.indexOf("group") >= 0) {
				return "G";
			}
			if (op.indexOf("result") >= 0) {
				return "R";
			}
			if ("eval".equals(type)) {
				return "E";
			}
			if ("push".equals(type)) {
				return "P";
			}
			if ("input".equals(type)) {
				return "Q";
			}
			if ("client".equals(type)) {
				return "C";
			}
			return "*";
		}

		private static String operationLabel(final ExplainStatement.ExplainNode node) {
			// Falls back to the word op when the operation is null or empty.
			return !StringUtil.isNullOrEmpty(node.operation) ? node.operation : "op";
		}

		private static String opIdBadge(final ExplainStatement.ExplainNode node) {
			// For id 7 the badge reads Op #7; no id gives the empty string that renderNode skips.
			return !StringUtil.isNullOrEmpty(node.id) ? ("Op #" + node.id) : "";
		}

		private static String escapeHtml(final String text) {
			// Null becomes an empty string before escaping, so a missing field renders as empty
			// text.
			return StringUtil.escapeHtml(text == null ? "" : text);
		}

		private static void appendSummaryBar(StringBuilder builder) {
			// The legend lists four of the five categories; info nodes have styles but no legend
			// entry. Each dot colour matches the title colour of the same node class.
			builder.append("<div class=\"summary-bar\">").append("\n");
			builder.append("  <div class=\"summary-item\"><div class=\"summary-dot dot-input\"></div> Input Query</div>").append("\n");
			builder.append("  <div class=\"summary-item\"><div class=\"summary-dot dot-eval\"></div> Evaluation</div>").append("\n");
			builder.append("  <div class=\"summary-item\"><div class=\"summary-dot dot-push\"></div> Pushed to Server</div>").append("\n");
			builder.append("  <div class=\"summary-item\"><div class=\"summary-dot dot-client\"></div> Client-Side</div>").append("\n");
			builder.append("</div>").append("\n");
		}

		private static void appendHead(StringBuilder builder) {
			// Class names in this stylesheet must stay in step with the markup: node- plus each
			// category from classifyOperation, the slice-tab and slice-panel pairs the script
			// toggles, and the dot- classes of the summary bar. Only this method opens the body
			// element.
			builder.append("<!DOCTYPE html>").append("\n");
			builder.append("<html lang=\"en\"><head><meta charset=\"UTF-8\"><title>EXPLAIN Query Plan</title>").append("\n");
			builder.append("<style>").append("\n");
			builder.append("* { box-sizing: border-box; margin: 0; padding: 0; }\n").append("body { font-family: 'Segoe UI', system-ui, -apple-system, sans-serif; background: #1a1a2e; color: #e0e0e0; padding: 32px; min-height: 100vh; }\n")
				.append("h1 { font-size: 18px; font-weight: 600; color: #8892b0; margin-bottom: 24px; letter-spacing: 0.5px; }\n")
				.append(".plan { display: flex; flex-direction: column; align-items: center; gap: 0; }\n")
				.append(".connector { display: flex; flex-direction: column; align-items: center; gap: 0; }\n")
				.append(".arrow-down { width: 2px; height: 28px; background: #4a5568; position: relative; }\n")
				.append(".arrow-down::after { content: ''; position: absolute; bottom: -6px; left: 50%; transform: translateX(-50%); border-left: 6px solid transparent; border-right: 6px solid transparent; border-top: 7px solid #4a5568; }\n")
				.append(".node { border-radius: 8px; padding: 16px 20px; min-width: 480px; max-width: 720px; position: relative; }\n")
				.append(".node-header { display: flex; align-items: center; gap: 10px; margin-bottom: 8px; }\n")
				.append(".node-icon { width: 28px; height: 28px; border-radius: 6px; display: flex; align-items: center; justify-content: center; font-size: 14px; flex-shrink: 0; }\n")
				.append(".node-title { font-size: 14px; font-weight: 600; }\n")
				.append(".node-badge { font-size: 10px; padding: 2px 8px; border-radius: 10px; font-weight: 600; margin-left: auto; white-space: nowrap; }\n")
				.append(".node-sql { font-family: 'Cascadia Code', 'Fira Code', 'Consolas', monospace; font-size: 12px; line-height: 1.6; padding: 10px 14px; border-radius: 6px; margin-top: 8px; overflow-x: auto; white-space: pre-wrap; word-break: break-word; }\n")
				.append(".node-detail { font-size: 12px; margin-top: 6px; line-height: 1.5; }\n")
				.append(".node-metrics { margin-top: 8px; display: flex; gap: 8px; flex-wrap: wrap; }\n")
				.append(".metric-pill { font-size: 10px; letter-spacing: 0.3px; text-transform: uppercase; padding: 3px 8px; border-radius: 10px; border: 1px solid rgba(255,255,255,0.18); background: rgba(255,255,255,0.06); color: #d0d8ec; white-space: nowrap; }\n")
				.append(".node-input { background: #16213e; border: 1.5px solid #2a4a7f; }\n")
				.append(".node-input .node-icon { background: #2a4a7f; color: #7eb8ff; }\n")
				.append(".node-input .node-title { color: #7eb8ff; }\n")
				.append(".node-input .node-sql { background: #0d1a33; color: #a8cfff; }\n")
				.append(".node-input .node-badge { background: #2a4a7f33; color: #7eb8ff; border: 1px solid #2a4a7f; }\n")
				.append(".node-eval { background: #1e1a2e; border: 1.5px solid #5b4a8a; }\n")
				.append(".node-eval .node-icon { background: #5b4a8a; color: #c4b5fd; }\n")
				.append(".node-eval .node-title { color: #c4b5fd; }\n")
				.append(".node-eval .node-sql { background: #150f24; color: #c4b5fd; }\n")
				.append(".node-eval .node-badge { background: #5b4a8a33; color: #c4b5fd; border: 1px solid #5b4a8a; }\n")
				.append(".node-push { background: #0f2922; border: 1.5px solid #1a6b4a; }\n")
				.append(".node-push .node-icon { background: #1a6b4a; color: #6ee7a8; }\n")
				.append(".node-push .node-title { color: #6ee7a8; }\n")
				.append(".node-push .node-sql { background: #0a1f19; color: #a3e8c4; }\n")
				.append(".node-push .node-badge { background: #1a6b4a33; color: #6ee7a8; border: 1px solid #1a6b4a; }\n")
				.append(".node-client { background: #2a1a0f; border: 1.5px solid #8b5e34; }\n")
				.append(".node-client .node-icon { background: #8b5e34; color: #fbbf6e; }\n")
				.append(".node-client .node-title { color: #fbbf6e; }\n")
				.append(".node-client .node-sql { background: #1f150a; color: #f0d6a8; }\n")
				.append(".node-client .node-badge { background: #8b5e3433; color: #fbbf6e; border: 1px solid #8b5e34; }\n")
				.append(".node-info { background: #1a1f2e; border: 1.5px solid #3a4560; }\n")
				.append(".node-info .node-icon { background: #3a4560; color: #8892b0; }\n")
				.append(".node-info .node-title { color: #8892b0; }\n")
				.append(".node-info .node-sql { background: #141825; color: #8892b0; }\n")
				.append(".node-info .node-badge { background: #3a456033; color: #8892b0; border: 1px solid #3a4560; }\n")
				.append(".unsupported-list { margin-top: 8px; }\n")
				.append(".unsupported-group { margin-bottom: 8px; }\n")
				.append(".unsupported-group-title { font-size: 11px; font-weight: 600; text-transform: uppercase; letter-spacing: 0.5px; margin-bottom: 4px; }\n")
				.append(".unsupported-tag { display: inline-block; font-family: 'Cascadia Code', 'Fira Code', 'Consolas', monospace; font-size: 11px; padding: 3px 8px; border-radius: 4px; margin: 2px 4px 2px 0; }\n")
				.append(".tag-where { background: #3b2a1a; color: #f0c674; border: 1px solid #6b4e2a; }\n")
				.append(".group-label-where { color: #f0c674; }\n")
				.append(".slice-viewer { margin-top: 10px; width: 100%; }\n")
				.append(".slice-tabs { display: flex; gap: 2px; flex-wrap: wrap; margin-bottom: 0; }\n")
				.append(".slice-tab { background: transparent; border: 1px solid #5a3a1a; border-bottom: none; border-radius: 4px 4px 0 0; padding: 4px 10px; color: #8b5e34; font-family: 'Cascadia Code', 'Fira Code', 'Consolas', monospace; font-size: 10px; cursor: pointer; }\n")
				.append(".slice-tab.active { background: #1f150a; color: #fbbf6e; border-color: #8b5e34; }\n")
				.append(".slice-panel { display: none; font-family: 'Cascadia Code', 'Fira Code', 'Consolas', monospace; font-size: 12px; line-height: 1.6; padding: 10px 14px; border-radius: 0 6px 6px 6px; background: #1f150a; color: #f0d6a8; border: 1px solid #8b5e34; white-space: pre-wrap; word-break: break-word; overflow-x: auto; }\n")
				.append(".slice-panel.active { display: block; }\n")
				.append(".summary-bar { display: flex; gap: 16px; margin-top: 32px; padding: 14px 20px; background: #16213e; border: 1px solid #2a3a5e; border-radius: 8px; min-width: 480px; max-width: 720px; justify-content: center; flex-wrap: wrap; }\n")
				.append(".summary-item { display: flex; align-items: center; gap: 6px; font-size: 12px; }\n")
				.append(".summary-dot { width: 10px; height: 10px; border-radius: 50%; }\n")
				.append(".dot-input { background: #7eb8ff; }\n")
				.append(".dot-eval { background: #c4b5fd; }\n")
				.append(".dot-push { background: #6ee7a8; }\n")
				.append(".dot-client { background: #fbbf6e; }");
			// The last style rule has no trailing newline, so one is added before the style block
			// closes.
			builder.append("\n");
			builder.append("</style></head><body>").append("\n");
		}

		private static void appendScript(StringBuilder builder) {
			builder.append("<script>").append("\n");
			// A single listener on the document serves every slice viewer, however many are on the
			// page. The clicked tab's position among its own viewer's tabs is the index, and the
			// tab and panel at that index become active while all others in that viewer lose it.
			builder.append("document.addEventListener('click', function(e){").append("\n");
			builder.append("  if (!e.target.classList.contains('slice-tab')) return;").append("\n");
			builder.append("  var viewer = e.target.closest('.slice-viewer');").append("\n");
			builder.append("  var tabs = viewer.querySelectorAll('.slice-tab');").append("\n");
			builder.append("  var panels = viewer.querySelectorAll('.slice-panel');").append("\n");
			builder.append("  var idx = Array.prototype.indexOf.call(tabs, e.target);").append("\n");
			builder.append("  tabs.forEach(function(t,i){ t.classList.toggle('active', i===idx); });").append("\n");
			builder.append("  panels.forEach(function(p,i){ p.classList.toggle('active', i===idx); });").append("\n");
			builder.append("});").append("\n");
			builder.append("</script>").append("\n");
			// Closes the document, so this must be the last thing appended.
			builder.append("</body></html>").append("\n");
		}
	}
}
