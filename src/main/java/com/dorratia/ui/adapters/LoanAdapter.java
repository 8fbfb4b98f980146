/*
 * Binds a list of loans, sorted by due date, to striped list rows. Each row shows the title, the
 * author, a due date formatted by app language and coloured by overdue state, an optional fine and
 * an optional renewal icon. Whenever a list is set it is sorted in place, and getCount and getView
 * both read mLoans. showExtensions changes a flag that getView reads on every bind, then forces a
 * redraw. Tapping a row passes the loan's title and author to showDialog, which reuses one
 * BookDetailDialog and replaces any fragment tagged "dialog".
 */
package com.dorratia.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratia.app.DorraTiaApp;
import com.dorratia.librarianbertine.R;
import com.dorratia.model.Loan;
import com.dorratia.ui.dialogs.BookDetailDialog;
import com.dorratia.ui.dialogs.ConfirmationDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoanAdapter extends ArrayAdapter<Loan> {
	Context mContext;
	List<Loan> mLoans;
	Loan mLoan = new Loan();
	private LayoutInflater inflater;
	boolean showExtensions = false;
	/**
	 * One dialog instance per adapter, refilled and reused for every row tap.
	 */
	BookDetailDialog dialog = new BookDetailDialog();
	/**
	 * Formatted with the default locale, then every dot becomes a comma: a fine of 2.5 gives " €
	 * 2.50" and is shown as " € 2,50".
	 */
	private final String FINE_EURO = " \u20AC %.2f";  

	public LoanAdapter(Context context, int resource, List<Loan> objects) {
		super(context, resource, objects);
		mContext = context;
		// A null list leaves mLoans null, so getCount reports 0 and no row is built. A non-null
		// list is sorted itself, not a copy, so the caller's order changes too.
		if (objects != null) {
			mLoans = objects;
			sortList();
		}
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Orders loans by ascending due date. Equal dates compare as 0 and keep their relative order,
	 * since Collections.sort is stable. Every loan needs a non-null due date, or the comparison
	 * throws.
	 */
	private void sortList() {
		Collections.sort(mLoans, new Comparator<Loan>() {

			@Override
			public int compare(Loan lhs, Loan rhs) {
				if (lhs.getDueDate().after(rhs.getDueDate()))
					return 1;
				else if (lhs.getDueDate().before(rhs.getDueDate()))
					return -1;
				return 0;
			}
		});
	}

	/**
	 * Null is ignored and the current list is kept. Otherwise the new list is sorted in place and
	 * the rows are redrawn.
	 */
	public void setLoans(List<Loan> loans) {
		if (loans != null) {
			mLoans = loans;
			sortList();
			notifyDataSetChanged();
		}
	}

	public void showExtensions(boolean showExtensions) {
		this.showExtensions = showExtensions;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// 0 while no list has been given, which is the case after the constructor received null.
		return mLoans == null ? 0 : mLoans.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// The first use of a row inflates it and caches its child views in a ViewHolder stored as
		// the tag. Recycled rows reuse that holder, so every field below is reset on each bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_loans2, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.booktitle);
			holder.author = (TextView) convertView.findViewById(R.id.author);
			holder.duedate = (TextView) convertView.findViewById(R.id.duedate);
            holder.fine = (TextView) convertView.findViewById(R.id.fine);
            holder.fineText = (TextView) convertView.findViewById(R.id.finetext);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.loan_extend_icon);
					
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Stripes alternate by position: rows 0, 2, 4 get stripe1 and rows 1, 3 get stripe2. The
		// colour is set on every bind because a recycled row may carry the other one.
		if (position % 2 == 0)
			convertView.findViewById(R.id.loan_cell)
					.setBackgroundColor(
							mContext.getResources().getColor(R.color.stripe1));
		else
			convertView.findViewById(R.id.loan_cell)
					.setBackgroundColor(
							mContext.getResources().getColor(R.color.stripe2));

		final Loan loan = mLoans.get(position);

		holder.title.setText(loan.getBook().getTitle());
		holder.author.setText(loan.getBook().getAuthor());
		// Only "nl" (day-month-year with dashes) and "en" (month.day.year with dots) are
		// formatted. For any other language the due date text is not set here.
		if (DorraTiaApp.getApplication().getLanguage().compareTo("nl") == 0)
			holder.duedate.setText(" "
					+ (new SimpleDateFormat("dd-MM-yyyy")).format(loan
							.getDueDate()));
		else if (DorraTiaApp.getApplication().getLanguage().compareTo("en") == 0)
			holder.duedate.setText(" "
					+ (new SimpleDateFormat("MM.dd.yyyy")).format(loan
							.getDueDate()));

        // The amount and its label appear only for a fine above zero; a fine of zero or below
        // hides both.
        if (loan.getFine() > 0){
            holder.fine.setText(String.format(FINE_EURO,loan.getFine()) .replace('.', ','));
            holder.fine.setTextColor(Color.RED);
            holder.fine.setVisibility(View.VISIBLE);
            holder.fineText.setVisibility(View.VISIBLE);
        }else {
            holder.fine.setVisibility(View.GONE);
            holder.fineText.setVisibility(View.GONE);
        }

            // The time of day is zeroed so that loans due before the start of today show red, and
            // those due today or later show dark green.
            Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (loan.getDueDate().before(cal.getTime()))
			holder.duedate.setTextColor(Color.RED);
		else
			holder.duedate.setTextColor(Color.rgb(0, 100, 0));

		// Check if this book has been extended already
		if (loan.isRenewed())
			holder.icon.setImageResource(R.drawable.ic_tick);
		else
			holder.icon.setImageResource(R.drawable.ic_cross);

		// Check if the extend button was pressed on the top
		if (!showExtensions) {
			// With the icon hidden, column1 gets weight 7. With the icon visible it drops to 6.
			holder.icon.setVisibility(View.GONE);
			convertView.findViewById(R.id.column1).setLayoutParams(
					new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, 7));
		} else {
			holder.icon.setVisibility(View.VISIBLE);

			convertView.findViewById(R.id.column1).setLayoutParams(
					new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, 6));
			
		}
        // The listener is re-created on every bind so it captures this row's loan. mContext must
        // be a FragmentActivity, or the cast throws.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(((FragmentActivity) mContext).getSupportFragmentManager(), null, loan.getBook().getTitle(), loan.getBook().getAuthor());
            }
        });
		return convertView;
	}

	/**
	 * Holds the row's views so findViewById runs only once per inflated row.
	 */
	static class ViewHolder {
		TextView title;
		TextView author;
		TextView duedate;
        TextView fine;
        TextView fineText;
		ImageView icon;
	}

	void showDialog(FragmentManager fm,
			ConfirmationDialogFragment.ConfirmationDialogInterface dialogInterface, String title,
			String author) {

		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = fm.beginTransaction();
		// Any fragment under the "dialog" tag is removed in the same transaction that shows the
		// new one. The back-stack entry lets Back undo the transaction.
		Fragment prev = fm.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		dialog.set(title, author);
		dialog.setLayout(R.layout.dialog_book_details);
		// The shared dialog gets its new title, author and layout first, but show is skipped while
		// BookDetailDialog.isShown is set.
		if (!BookDetailDialog.isShown) {
			dialog.show(ft, "dialog");
		}

	}
}
