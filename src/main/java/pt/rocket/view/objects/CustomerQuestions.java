/*
 * Holds one question thread with its answer, asker, timestamp and like data, filled from JSON by
 * field name, and passes it between Android components as a Parcelable. likedDuringSession tracks
 * a like state on the device separately from the liked flag. initialize seeds it from liked, and
 * after that the setters change either flag on its own. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class CustomerQuestions implements Parcelable{
    
    @Expose        private int thread_id;
    @Expose        private String question;
    @Expose        private String answer;
    @Expose        private int number_of_answers;
    @Expose        private String screen_name_user_asked;
    @Expose        private long timestamp;
    @Expose        private String link_to_detail;
    @Expose        private int likes;
    @Expose        private boolean liked;
    @Expose        private String like_action;
    @Expose        private String user_profile_image;
    private boolean likedDuringSession;
    
    /**
     * Leaves every field at its Java default (0, null, false) for Gson or the setters to fill.
     */
    public CustomerQuestions() {
    
    }
    
    /**
     * Copies liked into likedDuringSession so both start equal, e.g. liked true gives
     * likedDuringSession true; the return value is always false.
     */
    public boolean initialize() {
        likedDuringSession = liked;
        return false;
    }

    public int getThreadId() {
        return thread_id;
    }
    
    public void setThreadId(int thread_id) {
        
        this.thread_id = thread_id;
    }
    
    public String getQuestion() {
        return question;
    }
    
    public void setQuestion(String question) {
        this.question = question;
    }
    
    public String getAnswer() {
        return answer;
    }
    
    public void setAnswer(String answer) {
        this.answer = answer;
    }
    
    public int getNumberOfAnswers() {
        return number_of_answers;
    }
    
    public void setNumberOfAnswers(int number_of_answers) {
        this.number_of_answers = number_of_answers;
    }
    
    public String getScreenNameUserAsked() {
        return screen_name_user_asked;
    }
    
    public void setScreenNameUserAsked(String screen_name_user_asked) {
        this.screen_name_user_asked = screen_name_user_asked;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public String getLinkToDetail() {
        return link_to_detail;
    }
    
    public void setLinkToDetail(String link_to_detail) {
        this.link_to_detail = link_to_detail;
    }
    
    public int getLikes() {
        return likes;
    }
    
    public void setLikes(int likes) {
        this.likes = likes;
    }
    
    public boolean isLiked() {
        return liked;
    }
    
    public void setLiked(boolean liked) {
        this.liked = liked;
    }
    
    public String getLikeAction() {
        return like_action;
    }
    
    public String getProfileImage() { return user_profile_image; }
    
    public boolean isLikedDuringSession() {
        return likedDuringSession;
    }
    
    public void setLikedDuringSession(boolean likedDuringSession) {
        this.likedDuringSession = likedDuringSession;
    }
    
    public void setLikeAction(String like_action) { 
        this.like_action = like_action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(thread_id);
        dest.writeString(question);
        dest.writeString(answer);
        dest.writeInt(number_of_answers);
        dest.writeString(screen_name_user_asked);
        dest.writeLong(timestamp);
        dest.writeString(link_to_detail);
        dest.writeInt(likes);
        // Each boolean goes out as a one-element array; the reader must pass an array of exactly
        // that length, since readBooleanArray throws on a length mismatch.
        dest.writeBooleanArray(new boolean[]{liked});
        dest.writeBooleanArray(new boolean[]{likedDuringSession});
        dest.writeString(like_action);
        dest.writeString(user_profile_image);
    }

    // De-parcel object
    private CustomerQuestions(Parcel in) {
        // Reads follow the order writeToParcel writes; a change to either side must be mirrored in
        // the other.
        thread_id = in.readInt();
        question = in.readString();
        answer = in.readString();
        number_of_answers = in.readInt();
        screen_name_user_asked = in.readString();
        timestamp = in.readLong();
        link_to_detail = in.readString();
        likes = in.readInt();
        // Length 1 matches the single-element array written for liked; the same holds for
        // likedDuringSession below.
        boolean[] likedValue = new boolean[1];
        in.readBooleanArray(likedValue);
        liked = likedValue[0];
        boolean[] likedDuringSessionValue = new boolean[1];
        in.readBooleanArray(likedDuringSessionValue);
        likedDuringSession = likedDuringSessionValue[0];
        like_action = in.readString();
        user_profile_image = in.readString();
    }

    /**
     * Rebuilds instances through the private Parcel constructor, which restores likedDuringSession
     * as well as the fields read from JSON.
     */
    public static final Parcelable.Creator<CustomerQuestions> CREATOR
            = new Parcelable.Creator<CustomerQuestions>() {
        public CustomerQuestions createFromParcel(Parcel in) {
            return new CustomerQuestions(in);
        }

        public CustomerQuestions[] newArray(int size) {
            return new CustomerQuestions[size];
        }
    };
}
