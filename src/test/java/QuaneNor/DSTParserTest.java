/*
 * Checks that DSTParser.getDateFormat sets the static MATCHPATTERN_DATE to the month-day-year,
 * day-month-year or year-month-day pattern that matches the given field order.
 */
package QuaneNor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DSTParserTest {

	@Test
	public void dateFormatPicksThePatternOfItsFieldOrder() {
		// Each call overwrites the same static field, so each assertion must come directly after
		// its own call.
		DSTParser.getDateFormat("mm/dd/yyyy");
		assertEquals(DSTParser.MATCHPATTERN_DATE_MDY, DSTParser.MATCHPATTERN_DATE);
		DSTParser.getDateFormat("dd.mm.yyyy");
		assertEquals(DSTParser.MATCHPATTERN_DATE_DMY, DSTParser.MATCHPATTERN_DATE);
		DSTParser.getDateFormat("yyyy-mm-dd");
		assertEquals(DSTParser.MATCHPATTERN_DATE_YMD, DSTParser.MATCHPATTERN_DATE);
	}
}
