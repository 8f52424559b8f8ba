package pt.rocket.view.objects;

import pt.rocket.view.objects.Products.CatalogProduct;

/**
 * Pairs a catalog product with its list position when recording an impression.
 */
public class ProductImpression {
	
	private int positionImpression;
	private CatalogProduct productImp;
	
	/**
	 * 
	 * @param positionProduct new position of product
	 * @param catalogProduct Product to keep track of Impression.
	 */
	public ProductImpression(int positionProduct, CatalogProduct catalogProduct) {
		this.positionImpression = positionProduct;
		this.productImp = catalogProduct;
	}
	
	public CatalogProduct getProduct() {
		return productImp;
	}
	
	public int getPositionImpression() {
		return positionImpression;
	}

}
