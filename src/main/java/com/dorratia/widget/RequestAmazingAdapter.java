/*
 * Shows request groups as one flat list with two sections. The constructor puts the awaiting
 * groups first and the not-yet-arrived groups after them, and records where the second run starts.
 * Header binding, section lookups and item access all index that combined list. Each row is built
 * fresh from the group's title plus one child per request, and tapping a child opens a shared book
 * detail dialog through the fragment manager of the hosting activity, so the context must be a
 * FragmentActivity. Paging and pinned headers do nothing.
 */
package com.dorratia.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratia.librarianbertine.R;
import com.dorratia.model.Request;
import com.dorratia.model.RequestGroup;
import com.dorratia.ui.dialogs.BookDetailDialog;
import com.dorratia.ui.dialogs.ConfirmationDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * AmazingAdapter for the requests activity that has two sections:
 * First section are awaiting requests, second section are requests which were not yet arrived
 *
 */
public class RequestAmazingAdapter extends AmazingAdapter {

    private LayoutInflater inflater;

    private List<RequestGroup> groups;
    /**
     * Index of the first not-yet-arrived group, which is also the number of awaiting groups; it is
     * 0 when there are no awaiting groups and equals getCount() when there are no not-arrived
     * groups.
     */
    private int secondHeaderPosition;
    private Context mContext;
    /**
     * One dialog instance reused for every tap; showDialog overwrites its title and author each
     * time.
     */
    private BookDetailDialog dialog = new BookDetailDialog();

    public RequestAmazingAdapter(Context context, List<RequestGroup> groupsAwaiting, List<RequestGroup> groupsNotArrived) {
        mContext = context;

        groups = new ArrayList<RequestGroup>();

        // First add the awaiting requests
        if(groupsAwaiting != null && groupsAwaiting.size() >0) {
            groups.addAll(groupsAwaiting);
        }

        // Read between the two additions: with 3 awaiting and 2 not-arrived groups it is 3, so
        // positions 0 to 2 fall in section 0 and positions 3 and 4 in section 1.
        secondHeaderPosition = groups.size();

        // Second, the not yet arrived requests
        if(groupsNotArrived != null && groupsNotArrived.size() >0) {
            groups.addAll (groupsNotArrived);
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected void onNextPageRequested(int page) {
        // Just one page does not check for paging load
    }

    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {

        // Show two headers
        LinearLayout headerView = (LinearLayout) view.findViewById(R.id.layout_header);

        // A header appears only on the first row of each run. With no awaiting groups both checks
        // match position 0, and the label then follows that group's own flag.
        if(headerView!= null && (position == 0 || position == secondHeaderPosition )) {
            headerView.setVisibility(View.VISIBLE);
            TextView sectionView = (TextView) headerView.findViewById(R.id.request_section);

            RequestGroup rg = groups.get(position);
            // A null group or one flagged as not yet arrived gets the not-arrived title; every
            // other group gets the awaiting title.
            if(rg == null || rg.isNotYetArrived()  ) {
                sectionView.setText(R.string.requests_title_notarrived);
            }
            else {
                sectionView.setText(mContext.getText(R.string.requests_title_awaiting));
            }

        }
        else {
            headerView.setVisibility(View.GONE);
        }
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated on every call, so the child views added
        // below never pile up on a recycled row.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.item_requests,null);

        TextView title = (TextView) view.findViewById(R.id.request_title);

        // Get group and fill the header title
        final RequestGroup requestGroup = groups.get(position);
        title.setText(requestGroup.getTitle());

        // Add request child items
        for (final Request request: requestGroup.getRequests()) {

            // One child view per request, appended under the title in the group's list order.
            View requestView = inflater.inflate(R.layout.listitem_requests_item2, null );

            TextView tv = (TextView) requestView.findViewById(R.id.booktitle);
            tv.setText(request.getBook().getTitle());

            tv = (TextView) requestView.findViewById(R.id.author);
            tv.setText(request.getBook().getAuthor());

            view.addView(requestView);

            // Add a click listener to every book of the request to show the book details
            requestView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Casts the adapter's context to reach the fragment manager, and passes the
                    // book's author and title with no confirmation callback.
                    showDialog(((FragmentActivity) mContext).getSupportFragmentManager(), null, request.getBook().getAuthor(), request.getBook().getTitle() );
                }
            });

        }


        // Return the view here
        return view;
    }


    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {

    }

    public int getPositionForSection(int section)
    {
        // Any section other than 0 maps to the start of the not-arrived run.
        return section == 0 ? 0 : secondHeaderPosition;
    }

    public int getSectionForPosition(int position) {
        // With secondHeaderPosition 3, position 2 gives section 0 and position 3 gives section 1.
        return position >= secondHeaderPosition ? 1 : 0;
    }

    public Object[] getSections() {

        // Two fixed labels, one per run; their indexes are the section numbers used by
        // getPositionForSection and getSectionForPosition.
        String[] sections = new String[2];
        sections[0] =  "one";
        sections[1] =  "two";

        return sections;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, whatever its position.
        return 0;
    }


    void showDialog( FragmentManager fm, ConfirmationDialogFragment.ConfirmationDialogInterface dialogInterface, String author, String title ) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = fm.beginTransaction();
        // Any fragment already tagged dialog is removed in the same transaction that shows the new
        // one, and the back stack entry lets Back undo that transaction.
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        dialog.set(title, author);
        dialog.setLayout(R.layout.dialog_book_details);
        // Showing is skipped while the static BookDetailDialog.isShown flag is true; otherwise
        // show adds the dialog under the tag dialog, which the lookup above searches for, and
        // commits the transaction.
        if(!BookDetailDialog.isShown) dialog.show(ft, "dialog");
    }


}
