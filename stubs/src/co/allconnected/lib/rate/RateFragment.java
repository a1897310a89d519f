/* Stand-in for the maker's rating library: the rating card, built in code. Four or five stars
   open the store page, fewer ask for feedback (onFeedback); Close calls onClose. */
package co.allconnected.lib.rate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class RateFragment extends Fragment {
    private RateListener listener;

    public void setRateListener(RateListener listener) {
        this.listener = listener;
    }

    public void markShown() {
        RateManager.markShown(getActivity(), getArguments().getString("scene"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout card = new LinearLayout(getActivity());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(0xffffffff);
        TextView title = new TextView(getActivity());
        title.setText("Do you like this app? Rate us");
        card.addView(title);
        RatingBar stars = new RatingBar(getActivity());
        stars.setNumStars(5);
        stars.setStepSize(1);
        stars.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (!fromUser || listener == null) return;
                if (rating >= 4) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                            + getActivity().getPackageName())));
                } else {
                    listener.onFeedback();
                }
            }
        });
        card.addView(stars, new LinearLayout.LayoutParams(-2, -2));
        Button feedback = new Button(getActivity());
        feedback.setText("Feedback");
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onFeedback();
            }
        });
        card.addView(feedback);
        Button close = new Button(getActivity());
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClose();
            }
        });
        card.addView(close);
        return card;
    }
}
