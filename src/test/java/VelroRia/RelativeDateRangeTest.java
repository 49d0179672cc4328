package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import org.junit.jupiter.api.Test;

class RelativeDateRangeTest {

    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static String day(LocalDate date) {
        return date.atStartOfDay().format(DateTimeFormatter.ofPattern(FORMAT));
    }

    private static void assertRange(DateRange range, LocalDate start, LocalDate end) {
        assertEquals(LiteralType.DATETIME, range.getStart().getValue().getType());
        assertEquals(day(start), range.getStart().getValue().getText(), range.getName());
        assertEquals(day(end), range.getEnd().getValue().getText(), range.getName());
    }

    @Test
    void rangesAreFormattedByTheContext() {
        LocalDate today = LocalDate.now();
        assertRange(new TodayFunction(new ResourceSelector(FORMAT)), today, today.plusDays(1));
        assertRange(new YesterdayFunction(new FunctionContext(FORMAT)), today.minusDays(1), today);

        DateRange lastMonths = new LastNMonthsFunction(new ResourceSelector(FORMAT));
        lastMonths.setCount(3);
        assertRange(lastMonths, today.minusMonths(3).withDayOfMonth(1), today.withDayOfMonth(1));

        LocalDate quarter = today.withDayOfMonth(1).minusMonths((today.getMonthValue() - 1) % 3);
        assertRange(new NextQuarterFunction(new FunctionContext(FORMAT)), quarter.plusMonths(3), quarter.plusMonths(6));

        DateRange nextYears = new NextNYearsRange(new ConnectorConfig(FORMAT));
        nextYears.setCount(2);
        assertRange(nextYears, today.withDayOfYear(1).plusYears(1), today.withDayOfYear(1).plusYears(3));

        assertEquals(today.toString(), new TodayFunction(new ResourceSelector("yyyy-MM-dd")).getStart().getValue().getText());
    }
}
