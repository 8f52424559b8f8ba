/*
 * Builds an image URL from a base URL and a resolution id. It strips ".jpg" and "-list", then
 * appends the resolution's identifier and extension, or "-product.jpg" when none is found.
 * Resolutions come from ImageResolutionTableHelper and are cached in a static weak-keyed map.
 */
package pt.rocket.view.utils;

import java.util.WeakHashMap;

import pt.rocket.view.database.ImageResolutionTableHelper;
import pt.rocket.view.objects.ImageResolution;

public class ImageResolutionHelper {
	
	/**
	 * Entries can drop once their key string is unreferenced elsewhere. Null lookups are not
	 * stored, so misses query the table again.
	 */
	private static final WeakHashMap<String, ImageResolution> identifiersMap = new WeakHashMap<String, ImageResolution>();
	
	public static String getCompleteImageUrlForId(String urlBase, String imageResolutionId){
		
		ImageResolution imageResolution = getImageResolutionForIdentifier(imageResolutionId);
		
		// Every occurrence is removed, e.g. "a/b-list.jpg" with identifier "x" and extension "png"
		// becomes "a/b-x.png".
		if(urlBase.contains(".jpg"))
			urlBase = urlBase.replace(".jpg", "");
		if(urlBase.contains("-list"))
			urlBase = urlBase.replace("-list", "");
		

		String imageUrl;
		
		if(imageResolution != null && imageResolution.getIdentifier() != null && imageResolution.getExtension() != null)
			
			imageUrl = urlBase+"-"+imageResolution.getIdentifier()+"."+imageResolution.getExtension();
		else
			
			imageUrl = urlBase+"-product.jpg";
		
		return imageUrl;
	}
	
	
	private static ImageResolution getImageResolutionForIdentifier(String imageId){
		
		ImageResolution imageResolution;
		
		if(identifiersMap.containsKey(imageId))
			
			imageResolution = identifiersMap.get(imageId);
		else {
			
			imageResolution = ImageResolutionTableHelper.getImageResolutionWithID(imageId);
			
			if(imageResolution != null)
				
				identifiersMap.put(imageId, imageResolution);
		}
		return imageResolution;
	}

}
