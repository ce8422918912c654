package dk.daldelia.android.ui;

import java.io.Serializable;

/**
 * Class represent the base model for single row list item.
 * 
 * @param <T>
 *            model holded by the view
 */
public class AbstractListItemOneRowModel<T extends Serializable> {

	public final CharSequence start;
	public final CharSequence end;
	public final T domainModel;

	/**
	 * Immutable holder of the two row texts and the domain object shown by that row.
	 */
	public AbstractListItemOneRowModel(CharSequence start, CharSequence end,
			T domainObject) {
		super();
		this.start = start;
		this.end = end;
		this.domainModel = domainObject;
	}

}
