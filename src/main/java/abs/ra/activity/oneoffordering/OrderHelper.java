/*
 * Builds the display strings and the order price for a customer product in one-off ordering. Each
 * text helper prefers the customer-specific value over the catalogue product's value and falls
 * back to an empty string. The combined helpers join two of these strings with a space, so a code
 * "AB12" with finishing method "Folded" comes out as "AB12  Folded", with two spaces. The price
 * comes from the field chosen by the billing screen and is then replaced by a delivery frequency
 * rent price when one exists. All methods are static and keep no state, and the private
 * constructor stops instances.
 */
package abs.ra.activity.oneoffordering;

import abs.ra.dao.CustomerProdDelFDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.db.DatabaseHelper;

public class OrderHelper {

    private OrderHelper()
    {
        //EMPTY
    }

    /**
     * Show product code if customer has a custom code(custom code over product code)
     * @param customerProduct CustomerProductDTO
     * @return product code
     */
    public static String getProductCode(CustomerProductDTO customerProduct) {
        // Starts empty so that a product with neither a usable custom code nor a product DTO
        // yields "" rather than null.
        String prodCode = "";

        // A custom code of only whitespace counts as absent, so "  " falls through to the
        // catalogue code. A usable custom code is returned untrimmed.
        if (customerProduct.getCustomCode() != null && !customerProduct.getCustomCode().trim().isEmpty()) {
            prodCode += customerProduct.getCustomCode();
        } else if (customerProduct.getProductDTO() != null) {
            prodCode += customerProduct.getProductDTO().getProductCode();
        }
        return prodCode;
    }

    /**
     * Show product description if customer has a custom description(custom description over product description)
     * @param customerProduct CustomerProductDTO
     * @return product description
     */
    public static String getProdDescription(CustomerProductDTO customerProduct) {
        String prodDesc = "";

        // Same rule as the code lookup: a blank custom description is ignored and the catalogue
        // product description is used instead.
        if (customerProduct.getCustomDescription() != null && !customerProduct.getCustomDescription().trim().isEmpty()) {
            prodDesc += customerProduct.getCustomDescription();
        } else if (customerProduct.getProductDTO() != null) {
            prodDesc += customerProduct.getProductDTO().getProductDescription();
        }
        return prodDesc;
    }

    public static String getProdSizeToDisplay(CustomerProductDTO customerProduct) {
        String prodSizeToDisplay = "";

        String prodSize = "";

        // A null size DTO or a null size description both leave the size as "".
        if ((customerProduct.getSizeDTO() != null) && (customerProduct.getSizeDTO().getSizeDescription() != null)) {
            prodSize = customerProduct.getSizeDTO().getSizeDescription().trim();
        }

        // Sizes found inside "-*X", such as "-", "*", "X" or "-*", and "all sizes" in any letter
        // case mean no specific size, so nothing is shown. A size such as "M" passes and is
        // returned trimmed.
        if (!"-*X".contains(prodSize) && !"all sizes".equalsIgnoreCase(prodSize.trim())) {
            prodSizeToDisplay += prodSize;
        }
        return prodSizeToDisplay;
    }

    /**
     * Get product size and description for the given customer product
     */
    public static String getProductSizeAndDesc(CustomerProductDTO customerProduct) {
        String prodSizeAndDescription = "";

        String prodDesc = OrderHelper.getProdDescription(customerProduct);
        // The space is added even when the size is hidden, so "Towel" with size "X" gives "Towel
        // ".
        prodSizeAndDescription += prodDesc + " ";

        String prodSize = OrderHelper.getProdSizeToDisplay(customerProduct);
        prodSizeAndDescription += prodSize;

        return prodSizeAndDescription;
    }

    public static String getProdFinMetToDisplay(CustomerProductDTO customerProduct) {
        String prodFinMatToDisplay = "";

        // The finishing method DTO and its description are used without null checks, so every
        // customer product passed here must carry both.
        String prodFinMatDesc = customerProduct.getFinMethodDTO().getFinishingMethodDescription();
        String noFinishingMatSign = "-";
        // "-" marks no finishing method and becomes a single space. Any other description gets a
        // leading space, so "Folded" returns " Folded".
        if (!noFinishingMatSign.equals(prodFinMatDesc.trim())) {
            prodFinMatToDisplay += " " + prodFinMatDesc;
        } else {
            prodFinMatToDisplay += " ";
        }
        return prodFinMatToDisplay;
    }

    /**
     * Get product code and finishing method for the given customer product DTO
     */
    public static String getProductCodeAndFm(CustomerProductDTO customerProduct) {
        String productCodeAndFm = "";

        String prodCode = OrderHelper.getProductCode(customerProduct);
        productCodeAndFm += prodCode + " ";
        String prodFinMat = OrderHelper.getProdFinMetToDisplay(customerProduct);
        productCodeAndFm += prodFinMat;

        return productCodeAndFm;
    }

    /**
     * Returns 0 for a null product. Otherwise it returns the billing screen price, which may be
     * replaced below.
     */
    public static double computeOrderPrice(CustomerProductDTO customerProduct) {
        if(customerProduct == null)
        {
            return 0;
        }
        else
        {
            double price = 0;
            // Looked up by the product's delivery frequency id. A null result simply keeps the
            // billing screen price.
            CustomerProdDelFDTO customerProdDelFDTO = DatabaseHelper.getInstance().getCustomerProdDelFDBManager()
                    .queryForId(customerProduct.getDeliveryFrequencyId());

            price = getOrderingPriceBasedOnBillingScreenID(customerProduct);

            // a delivery frequency rent price overrides the billing screen price
            if(customerProdDelFDTO != null && customerProdDelFDTO.getRentPrice() != null)
                {
                    price = customerProdDelFDTO.getRentPrice();
                }

            return price;
        }
    }

    /**
     * Picks the price field from the billing screen id, truncated to int. Screens 1, 4, 5 and 10
     * use the rent price, screens 6, 7 and 9 the wash price, screen 8 the sales price and screen
     * 12 the one-off ordering BM6 price. When the chosen field is null, or the id is any other
     * value, the result is 0 with no fallback to another field. For example, screen 7 with wash
     * price 2.5 returns 2.5, but with a null wash price it returns 0.
     */
    private static double getOrderingPriceBasedOnBillingScreenID(CustomerProductDTO customerProduct){

            switch((int) customerProduct.getBillingScreenId()){

                case 1:
                case 4:
                case 5:
                case 10:
                    if (customerProduct.getRentPrice() != null) {
                        return customerProduct.getRentPrice();
                    }
                    break;
                case 6: 
                case 7: 
                case 9:
                {
                    if (customerProduct.getWashPrice() != null) {
                        return customerProduct.getWashPrice();
                    }
                    break;
                }
                case 8:
                    if (customerProduct.getSalesPrice() != null) {
                        return customerProduct.getSalesPrice();
                    }
                    break;
                case 12:
                    if (customerProduct.getOneOffOrderingBM6Price() != null) {
                        return customerProduct.getOneOffOrderingBM6Price();
                    }
                    break;
            }

        return 0;
    }
}
