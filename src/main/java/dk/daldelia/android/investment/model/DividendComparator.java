/*
 * Orders dividends by the timestamp of their date, latest first, because the comparison runs from
 * right to left.
 */
package dk.daldelia.android.investment.model;

import java.util.Comparator;

public class DividendComparator implements Comparator<Dividend> {

	@Override
	public int compare(Dividend lhs, Dividend rhs) {
		return rhs.getDate().getTimestamp().compareTo(lhs.getDate().getTimestamp());
	}
}
