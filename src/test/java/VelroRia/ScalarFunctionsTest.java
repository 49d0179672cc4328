package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScalarFunctionsTest {

    private final EvalContext context = new EvalContext();

    private Object eval(AbstractFunction function, Object... args) throws Exception {
        return function.evaluate(context, args);
    }

    @Test
    void functionsGiveTheSqlAnswer() throws Exception {
        context.setProperty("defaultcolumnsize", 10);
        assertEquals(0.479425538604203, (Double) eval(new SinFunction(), 0.5), 1e-12);
        assertEquals(180.0, (Double) eval(new DegreesFunction(), Math.PI), 1e-9);
        assertEquals("A", eval(new NcharFunction(), 65));
        assertEquals("ababab", eval(new ReplicateFunction(), "ab", 3));
        assertEquals("b", eval(new SplitFunction(), "a,b,c", ",", 2));
        assertEquals("c", eval(new SplitFunction(), "a,b,c", ",", -1));
        assertEquals("12.5", eval(new ToStringFunction(), 12.5));
        assertEquals("a-X-c-X", eval(new RegexpReplaceFunction(), "a-b-c-d", "[bd]", "X"));
        assertEquals("a1bXcXdX", eval(new RegexpReplaceFunction(), "a1b2c3d4", "[0-9]", "X", 4));
        assertEquals("a1bXc3", eval(new RegexpReplaceFunction(), "a1b2c3", "[0-9]", "X", 1, 2));
        assertEquals("ba-B", eval(new RegexpReplaceFunction(), "ab-B", "(a)(b)", "\\2\\1", 1, 0, "i"));
        assertEquals(6.5, eval(new JsonSumFunction(), "{\"a\":[1,2,3.5]}", "$.a"));
        assertEquals(5.5, eval(new JsonSumFunction(), "{\"a\":[1,2,3.5]}", "$.a[1..2]"));
        assertEquals(3.0, eval(new JsonSumFunction(), "{\"a\":[1,2,3.5]}", "/a[1..2]"));
        assertEquals(2.0, eval(new JsonSumFunction(), "{\"a\":[{\"b\":1},{\"b\":2}]}", "$.a[1].b"));
        assertEquals(10, eval(new WeekFunction(), "2024-03-05 10:45:00"));
        assertEquals(3, eval(new QuarterFunction(), "2024-08-15"));
        assertEquals(45, eval(new MinuteFunction(), "2024-03-05 10:45:00"));
        DateValue first = (DateValue) eval(new FdQuarterFunction(), "2024-05-20");
        assertEquals("2024-04-01 00:00", first.toString());
        assertEquals("2025-01-01 00:00", eval(new FdQuarterFunction(), "2024-11-30", 1).toString());
        DateValue lastWeek = (DateValue) eval(new LastWeekFunction());
        assertEquals(java.time.LocalDate.now().minusDays(7).getDayOfMonth(), lastWeek.getDay());
        assertEquals(-1, eval(new RowNumberFunction()));
        assertFalse(new RowNumberFunction().isDeterministic());
    }

    @Test
    void argumentCountsAreChecked() {
        assertThrows(QueryException.class, () -> eval(new SinFunction()));
        assertThrows(QueryException.class, () -> eval(new SplitFunction(), "a", ","));
        assertThrows(QueryException.class, () -> eval(new FdQuarterFunction(), "2024-01-01", 1, 2));
        assertThrows(QueryException.class, () -> eval(new LastWeekFunction(), "x"));
        assertThrows(QueryException.class, () -> eval(new JsonSumFunction(), "{}"));
    }

    @Test
    void nullArgumentsGiveNull() throws Exception {
        assertNull(eval(new SinFunction(), (Object) null));
        assertNull(eval(new NcharFunction(), (Object) null));
        assertNull(eval(new ReplicateFunction(), "ab", null));
        assertNull(eval(new ToStringFunction(), (Object) null));
        assertNull(eval(new SplitFunction(), "a,b", null, 1));
        assertNull(eval(new JsonSumFunction(), null, "$.a"));
        assertNull(eval(new RegexpReplaceFunction(), null, "a"));
        assertNull(eval(new QuarterFunction(), (Object) null));
        assertNull(eval(new MinuteFunction(), (Object) null));
    }

    @Test
    void outOfRangeValues() throws Exception {
        context.setProperty("defaultcolumnsize", 5);
        assertNull(eval(new NcharFunction(), 70000));
        assertThrows(QueryException.class, () -> eval(new ReplicateFunction(), "ab", 6));
        assertNull(eval(new ReplicateFunction(), "ab", -1));
        assertEquals("", eval(new ReplicateFunction(), "ab", 0));
        assertNull(eval(new SplitFunction(), "a,b", ",", 3));
        assertNull(eval(new SplitFunction(), "a,b", "", 1));
        assertThrows(QueryException.class, () -> eval(new RegexpReplaceFunction(), "abc", "b", "x", 5));
        QueryException e = assertThrows(QueryException.class, () -> eval(new RegexpReplaceFunction(), "abc", "b", "x", 1, 0, "q"));
        assertEquals("Invalid match type character: 'q'. Valid characters are 'c', 'i', 'm', 'n', 'x'.", e.getMessage());
        e = assertThrows(QueryException.class, () -> eval(new JsonSumFunction(), "{\"a\":[1,\"x\"]}", "$.a"));
        assertTrue(e.getMessage().contains("The value x is not a numeric."), e.getMessage());
        assertThrows(QueryException.class, () -> eval(new JsonSumFunction(), "{\"a\":[1]}", "$.a[z]"));
        assertThrows(QueryException.class, () -> eval(new JsonSumFunction(), "{\"a\":", "$.a"));
        assertNull(eval(new JsonSumFunction(), "{\"a\":null}", "$.a"));
    }
}
