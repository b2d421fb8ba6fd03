/*
 * Shows an information screen with collapsible help sections and two action rows, one to rate the
 * app and one to contact support. onCreateView inflates the layout and stores the rows and texts
 * in fields. onActivityCreated then attaches listeners, which relies on those fields already being
 * set. Each collapsible row toggles its matching text and the arrow drawn in its first child. The
 * action rows launch external intents, and a toast appears when no app can handle them.
 */
package com.obbelix.legacy.stickynotes;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentInfo extends Fragment {
    LinearLayout rateRow;
    LinearLayout contactRow;

    LinearLayout widgetRow;
    LinearLayout mainRow;
    LinearLayout editRow;
    LinearLayout selectionRow;
    LinearLayout settingsRow;

    TextView widgetText;
    TextView mainText;
    TextView editText;
    TextView selectionText;
    TextView settingsText;

    /**
     * One listener instance is shared by all five section rows; toggleSection tells them apart by
     * comparing the clicked view to each stored field.
     */
    private final View.OnClickListener toggleListener = this::toggleSection;

    private final View.OnClickListener actionListener = this::handleAction;

    /**
     * Chooses the intent by view identity; a click from any other view does nothing.
     */
    private void handleAction(View view) {
        Intent intent;

        if(view == rateRow) {
            intent = new Intent(Intent.ACTION_VIEW);
            // Points the store page at this app's own package name, read from the hosting
            // activity.
            intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
            startIntentSafely(intent);
        } else if(view == contactRow) {
            // ACTION_SENDTO with a mailto URI limits the chooser to mail apps and pre-fills the
            // subject.
            intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support@mail.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Sticky Notes - Android");
            startIntentSafely(intent);
        }
    }

    private void toggleSection(View view) {
        // Assumes each section row is a LinearLayout whose first child is the arrow ImageView; any
        // other layout would fail the cast here.
        ImageView img = (ImageView) ((LinearLayout) view).getChildAt(0);
        // collapsed becomes 1 when the section was visible and is now being hidden. A row matching
        // no section keeps 0 and shows the down arrow.
        int collapsed = 0;

        if(view == widgetRow) {
            collapsed = widgetText.getVisibility() == View.VISIBLE ? 1 : 0;

            widgetText.setVisibility(collapsed == 1 ? View.GONE : View.VISIBLE);
        } else if(view == mainRow) {
            collapsed = mainText.getVisibility() == View.VISIBLE ? 1 : 0;

            mainText.setVisibility(collapsed == 1 ? View.GONE : View.VISIBLE);
        } else if(view == editRow) {
            collapsed = editText.getVisibility() == View.VISIBLE ? 1 : 0;

            editText.setVisibility(collapsed == 1 ? View.GONE : View.VISIBLE);
        } else if(view == selectionRow) {
            collapsed = selectionText.getVisibility() == View.VISIBLE ? 1 : 0;

            selectionText.setVisibility(collapsed == 1 ? View.GONE : View.VISIBLE);
        } else if(view == settingsRow) {
            collapsed = settingsText.getVisibility() == View.VISIBLE ? 1 : 0;

            settingsText.setVisibility(collapsed == 1 ? View.GONE : View.VISIBLE);
        }
        // Right arrow marks a hidden section, down arrow a shown one.
        img.setImageResource(collapsed != 0 ? R.drawable.ic_arrow_right_s : R.drawable.ic_arrow_down_s);
    }

    /**
     * Catches ActivityNotFoundException, which startActivity throws when no installed app handles
     * the intent, and shows a short toast instead.
     */
    private void startIntentSafely(Intent i) {
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.err_no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fields used here are set in onCreateView, which runs before this callback.
        contactRow.setOnClickListener(actionListener);
        rateRow.setOnClickListener(actionListener);

        widgetRow.setOnClickListener(toggleListener);
        mainRow.setOnClickListener(toggleListener);
        editRow.setOnClickListener(toggleListener);
        selectionRow.setOnClickListener(toggleListener);
        settingsRow.setOnClickListener(toggleListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, since the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.activity_info, container, false);

        rateRow = root.findViewById(R.id.llRate);
        contactRow = root.findViewById(R.id.llContact);

        widgetRow = root.findViewById(R.id.llWidget);
        mainRow = root.findViewById(R.id.llMain);
        editRow = root.findViewById(R.id.llEdit);
        selectionRow = root.findViewById(R.id.llSelection);
        settingsRow = root.findViewById(R.id.llSettings);

        widgetText = root.findViewById(R.id.tvWidget);
        mainText = root.findViewById(R.id.tvMain);
        editText = root.findViewById(R.id.tvEdit);
        selectionText = root.findViewById(R.id.tvSelection);
        settingsText = root.findViewById(R.id.tvSettings);

        return root;
    }
}
