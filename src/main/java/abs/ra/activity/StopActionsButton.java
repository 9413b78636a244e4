/*
 * A Button subclass that carries the data for one stop action: its image, title, upper-left and
 * upper-right decorations, a string code from the BTN_ constants, a status and a sort position.
 * The extra fields are only stored and returned here. Nothing in this class draws them or ties
 * status to the Button's own enabled state.
 */
package abs.ra.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.TextView;

public class StopActionsButton extends Button {
	/**
	 * Values for the status field; they are independent of View.isEnabled.
	 */
	public static final int ENABLED = 1;
	public static final int DISABLED = 2;
	
	/**
	 * Each code's value equals its constant name, so codes can be compared as plain strings.
	 */
	public static final String BTN_FINANCIAL_DETAILS = "BTN_FINANCIAL_DETAILS";
	public static final String BTN_LOCATION_PICTURES = "BTN_LOCATION_PICTURES";
	public static final String BTN_CONTRACT_PRODUCTS = "BTN_CONTRACT_PRODUCTS";
	public static final String BTN_ADDITIONAL_PRODUCTS = "BTN_ADDITIONAL_PRODUCTS";
	public static final String BTN_CONTACTS = "BTN_CONTACTS";
	public static final String BTN_UNLOAD = "BTN_UNLOAD";
	public static final String BTN_PROOF_OF_VISIT = "BTN_PROOF_OF_VISIT";
	public static final String BTN_DELIVERY_PICKUP = "BTN_DELIVERY_PICKUP";
	public static final String BTN_SETTLE = "BTN_SETTLE";
	public static final String BTN_ADJUST = "BTN_ADJUST";
	public static final String BTN_WEARERS = "BTN_WEARERS";
	public static final String BTN_SURVEY = "BTN_SURVEY";
	public static final String BTN_MESG = "BTN_MESG";
	public static final String BTN_SIGN = "BTN_SIGN";
	public static final String BTN_MATS = "BTN_MATS";
    public static final String BTN_ORDERING = "BTN_ORDERING";
    public static final String BTN_UNIQUE_ITEM_SERVICE = "BTN_UNIQUE_ITEM_SERVICE";
	public static final String BTN_RETURN_ITEMS = "BTN_RETURN_ITEMS";
	public static final String BTN_SOILCOUNT_ENTRY = "BTN_SOILCOUNT_ENTRY";
	public static final String BTN_BSN_HOURS = "BTN_BSN_HOURS";
	public static final String BTN_ORDER_DELIVERY = "BTN_ORDER_DELIVERY";
	public static final String BTN_SCAN_CONTAINERS = "BTN_SCAN_CONTAINERS";
	public static final String BTN_SCAN_ACTIONS = "BTN_SCAN_ACTIONS";
    public static final String BTN_INFO= "BTN_INFO";
    public static final String BTN_CAPTURE_GPS = "BTN_CAPTURE_GPS";
    
    public static final int OPACITY_FACTOR = 70;
    /**
     * 255 is the full-opacity alpha for Android drawables, whose range is 0 to 255.
     */
    public static final int REGULAR_ALPHA = 255;
    
    private Drawable buttonImage;
	private TextView title;
	private Drawable buttonUpperLeft;
	private TextView textUpperRight;
	private String code;
	private int status;
	private int orderSequence;
	
	/**
	 * orderSequence is not set here and stays 0 until setOrderSequence is called.
	 */
	public StopActionsButton(Context context, Drawable buttonImage, TextView title, Drawable buttonUpperLeft,
			TextView textUpperRight, String code, int status) {

		super(context);
		
		this.buttonImage = buttonImage;
		this.title = title;
		this.buttonUpperLeft = buttonUpperLeft;
		this.textUpperRight = textUpperRight;
		this.code = code;
		this.status = status;
	}
	
	public Drawable getButtonImage() {
		return buttonImage;
	}
	public void setButtonImage(Drawable buttonImage) {
		this.buttonImage = buttonImage;
	}
	public TextView getTitle() {
		return title;
	}
	public void setTitle(TextView title) {
		this.title = title;
	}
	public Drawable getButtonUpperLeft() {
		return buttonUpperLeft;
	}
	public void setButtonUpperLeft(Drawable buttonUpperLeft) {
		this.buttonUpperLeft = buttonUpperLeft;
	}
	public TextView getTextUpperRight() {
		return textUpperRight;
	}
	public void setTextUpperRight(TextView textUpperRight) {
		this.textUpperRight = textUpperRight;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Sort position of the button among stop actions; it defaults to 0.
	 */
	public int getOrderSequence() {
		return orderSequence;
	}

	public void setOrderSequence(int orderSequence) {
		this.orderSequence = orderSequence;
	}
}
