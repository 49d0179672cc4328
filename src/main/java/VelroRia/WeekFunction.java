/*
 * Scalar WEEK function: null gives null; otherwise it returns the date's week of year, using a
 * Calendar with the default time zone and locale.
 */
package VelroRia;

import java.util.Calendar;

public class WeekFunction
  extends ScalarFunction
{
	public WeekFunction()
  {
		super ( "WEEK", 4, 1, 1 );
	}

	@Override
	public Object evaluate( EvalContext evalContext, Object[] args )
		throws Exception
  {
		checkArgs(args);

		if(isNull(args[0]))
			return null;

		DateValue date = Converter.toDate(
			args[0],
			new DateValue());

		Calendar calendar = Calendar.getInstance();
		// Only the first weekday is fixed to Sunday; the minimal days in the first week still come
		// from the default locale.
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		calendar.setTime ( date.toJavaDate() );
		return calendar.get( Calendar.WEEK_OF_YEAR );
	}

} // eoc WeekFunction
