/*
 * Declares what a link-like object exposes: a title, a URL and a TargetType that says what kind of
 * page the URL leads to.
 */
package pt.rocket.view.objects;

/**
 * Interface for objects that controls targeting for strings related to URL's
 *
 */
public interface ITargeting {
    
    public static enum TargetType {
        PRODUCT_LIST(0),PRODUCT(1),CATEGORY(2), BRAND(3), UNKNOWN(-1);
        
        private final int value;
        
        private TargetType(int value){
            this.value = value;
        }
        
        /**
         * Scans every constant linearly and returns the first whose code matches, so byValue(2)
         * gives CATEGORY, while byValue(7) matches nothing and falls back to UNKNOWN.
         */
        public static TargetType byValue(int value){
            for (TargetType status : TargetType.values()){
                if (status.value == value){
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    
    /** 
     * Get target title
     * @return title
     */
    public String getTargetTitle();

    /** 
     * Get target type
     * @return type
     */
    public TargetType getTargetType();

    /** 
     * Get target URL
     * @return URL
     */
    public String getTargetUrl();
    
}
