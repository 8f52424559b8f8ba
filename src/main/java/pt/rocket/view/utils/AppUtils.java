/*
 * Static helpers that link sellers and ratings by screen name. getSeller and setupRatingUsers
 * compare names without regard to case, while generateSellerMap keys by the exact name.
 */
package pt.rocket.view.utils;

import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.view.objects.ProductRating;
import pt.rocket.view.objects.ProductRatingUser;
import pt.rocket.view.objects.ProductSeller;

public class AppUtils {
    
    /**
     * Scans the whole list without stopping, so the last matching seller wins. With a null list or
     * no match it returns a fresh empty ProductSeller, never null.
     */
    public static ProductSeller getSeller(ArrayList<ProductSeller> sellers, String screenName){
        ProductSeller res = new ProductSeller();
        if (sellers != null){
            int count = sellers.size();
            for (int i = 0 ; i < count ; i++){
                if (sellers.get(i).getScreenName().equalsIgnoreCase(screenName)){
                    res = sellers.get(i);
                }
            }
        }
        
        return res;
    }
    
    /**
     * Each rating gets the last user whose name matches. Ratings with no match keep their old user
     * info. A null list throws when the loop starts.
     */
    public static void setupRatingUsers(ArrayList<ProductRatingUser> usersInfo, ArrayList<ProductRating> ratings){
        for (ProductRating rating : ratings) {
            for (ProductRatingUser user : usersInfo) {
                if (rating.getUserSreenName().equalsIgnoreCase(user.getUserName())){
                    rating.setUserInfo(user);
                }
            }
        }
    }
    
    /**
     * Keys use the exact screen name, so two sellers with the same name leave only the later one
     * in the map.
     */
    public static HashMap<String, ProductSeller> generateSellerMap(ArrayList<ProductSeller> sellers){
        HashMap<String, ProductSeller> res = new HashMap<>();
        for (ProductSeller productSeller : sellers) {
            res.put(productSeller.getScreenName(), productSeller);
        }
        return res;
    } 

}
