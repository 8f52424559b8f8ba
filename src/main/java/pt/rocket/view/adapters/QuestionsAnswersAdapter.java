/*
 * Fills a list with customer questions, one row each: the asker's name with elapsed time, the
 * question, the answer with a colored "(1/N)" suffix, an avatar, a like count and a like toggle.
 * getView inflates a row only when none is recycled, caches its child views in an Item through
 * setItem and the row tag, and then rebinds that Item from the question at the position. The like
 * button carries its question as a tag. The shared click listener therefore changes the like flag
 * and count on that object, then calls notifyDataSetChanged so visible rows rebind with the new
 * label and count.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Date;

import pt.rocket.view.R;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.RoundedImageView;
import pt.rocket.view.objects.CustomerQuestions;
import pt.rocket.view.objects.CustomerQuestionsList;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.tracking.TrackingManager;

public class QuestionsAnswersAdapter extends ArrayAdapter<CustomerQuestions> {

    /**
     * The count comes from the held CustomerQuestionsList, not from ArrayAdapter's own storage,
     * which the constructor leaves empty. getView reads by position from the same list.
     */
    @Override
    public int getCount() {
        return mCustomerQuestionsList.getQuestions().size();
    }

    private final CustomerQuestionsList mCustomerQuestionsList;
    private final LayoutInflater mLayoutInflater;

    public QuestionsAnswersAdapter(Context context, CustomerQuestionsList customerQuestionsList) {
        // Resource id 0 is passed because getView inflates its own layout and never relies on
        // ArrayAdapter's default row creation.
        super(context, 0);
        this.mCustomerQuestionsList = customerQuestionsList;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        Item item;
        // A null convertView means no recycled row exists, so a row is inflated and its child
        // views are looked up once and stored in the tag. Recycled rows reuse that Item and skip
        // the lookups.
        if (convertView == null) {
            rowView = mLayoutInflater.inflate(R.layout.product_question_answer_element, parent, false);
            rowView.setVisibility(View.VISIBLE);
            item = new Item();
            item = setItem(rowView, item);
            rowView.setTag(item);
        } else {
            rowView = convertView;
            item = (Item) convertView.getTag();
        }
        CustomerQuestions customerQuestions = mCustomerQuestionsList.getQuestions().get(position);
        item.pdvQAsep.setVisibility(View.VISIBLE);
        // The timestamp is multiplied by 1000, so it is treated as seconds and turned into
        // milliseconds; for example, 1,700 becomes 1,700,000 ms before formatting.
        item.questionUsername.setText(customerQuestions.getScreenNameUserAsked() + " " +
                calculateTimeElapsed(customerQuestions.getTimestamp() * 1000L));
        item.questionQuestion.setText(customerQuestions.getQuestion());

        // The suffix reads as one of N answers. With 3 answers and the answer text "Yes", the full
        // string is "Yes (1/3)".
        String answerCountSuffix = " (1/" + customerQuestions.getNumberOfAnswers() + ")";
        String answer = customerQuestions.getAnswer() + answerCountSuffix;

        // The span starts where the suffix begins. In the example the index is 3, and the span
        // covers characters 3 to 9, the six characters of " (1/3)".
        int index = answer.indexOf(answerCountSuffix);

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(answer);
        try {
            Resources res = getContext().getResources();
            Integer color = 0x42000000;
            ForegroundColorSpan fcs = new ForegroundColorSpan(color);

            strBuilder.setSpan(fcs, index, index + answerCountSuffix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        item.questionAnswer.setText(strBuilder);
        // The question is stored on the like button at every bind because rows are recycled; this
        // tag is how the shared listener knows which question was tapped.
        item.productDetailsQALike.setTag(customerQuestions);
        item.productDetailsQALike.setSelected(customerQuestions.isLikedDuringSession());
        // The label follows isLikedDuringSession, so an already liked question offers the unlike
        // text.
        if (customerQuestions.isLikedDuringSession()) {
            ((TextView) item.productDetailsQALike.findViewById(R.id.question_like_text)).setText
                    (getContext().getString(R.string.STRING_UNLIKE));
        } else {
            ((TextView) item.productDetailsQALike.findViewById(R.id.question_like_text)).setText
                    (getContext().getString(R.string.STRING_LIKE));

        }
        item.productDetailsQALike.setOnClickListener(mCustomerQuestionLikeListener);
        RocketImageLoader.getInstance().loadImage(customerQuestions.getProfileImage(), item.questionAvatar);
        // Only exactly one like uses the singular string. Zero and every other count go through
        // the formatted plural string with the number inserted.
        if (customerQuestions.getLikes() == 1) {
            item.questionLikes.setText(getContext().getResources().getString(R.string.STRING_PERSON_LIKE_THIS));
        } else {
            item.questionLikes.setText(String.format(getContext().getResources().getString(R.string.STRING_PEOPLE_LIKE_THIS), customerQuestions.getLikes()));
        }
        return rowView;
    }

    /**
     * Looks up every child view that getView binds and fills the given holder. It is called only
     * for newly inflated rows.
     */
    private Item setItem(View rowView, Item item) {
        item.questionUsername = (CustomTextView) rowView.findViewById(R.id.question_username);
        item.questionQuestion = (CustomTextView) rowView.findViewById(R.id.question_question);
        item.questionAnswer = (CustomTextView) rowView.findViewById(R.id.question_answer);
        item.questionLikes = (CustomTextView) rowView.findViewById(R.id.question_likes);
        item.questionAvatar = (RoundedImageView) rowView.findViewById(R.id.qa_avatar);
        item.productDetailsQALike = rowView.findViewById(R.id.question_like_button);
        item.pdvQAsep = rowView.findViewById(R.id.product_details_qa_sep);
        return item;
    }

    private static class Item {
        CustomTextView questionUsername;
        CustomTextView questionQuestion;
        CustomTextView questionAnswer;
        CustomTextView questionLikes;
        RoundedImageView questionAvatar;
        View productDetailsQALike;
        View pdvQAsep;
    }

    final View.OnClickListener mCustomerQuestionLikeListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Reads the question set as the tag in getView. The branch tests the state before the
            // tap: it tracks a like or an unlike, swaps the label and moves the count by one. Only
            // then is the flag inverted and the selected state updated. notifyDataSetChanged makes
            // getView rebind rows, so the likes text shows the new count.
            CustomerQuestions customerQuestions = (CustomerQuestions) view.getTag();
            Bundle bundle = new Bundle();
            if (customerQuestions.isLikedDuringSession()) {
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.QA_UNLIKE, bundle);
                ((TextView) view.findViewById(R.id.question_like_text)).setText
                        (getContext().getString(R.string.STRING_LIKE));
                customerQuestions.setLikes(customerQuestions.getLikes() - 1);
            } else {
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.QA_LIKE, bundle);
                ((TextView) view.findViewById(R.id.question_like_text)).setText
                        (getContext().getString(R.string.STRING_UNLIKE));
                customerQuestions.setLikes(customerQuestions.getLikes() + 1);
            }
            customerQuestions.setLikedDuringSession(!customerQuestions.isLikedDuringSession());
            view.setSelected(customerQuestions.isLikedDuringSession());
            notifyDataSetChanged();
        }

    };

    /**
     * A date in the same calendar year as now gives an abbreviated relative span counted down to
     * seconds. Any other year falls back to TextUtils.formatDate on the absolute date.
     */
    private String calculateTimeElapsed(long previousDate) {
        Date currentDate = new Date();
        Date date = new Date(previousDate);

        if (date.getYear() == currentDate.getYear()) {
            return (String) DateUtils.getRelativeTimeSpanString(previousDate, currentDate.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
        } else {
            return TextUtils.formatDate(date);
        }
    }

}
