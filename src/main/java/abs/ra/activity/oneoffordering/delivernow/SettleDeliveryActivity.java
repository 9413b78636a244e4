/*
 * Shows the total of the pending order delivery transactions, collects a drawn signature and a
 * signer's name, and on OK saves a signature transaction before returning to the customer or stop
 * action screen. Button state follows two flags: a non-blank gesture sets signatureDrawn and
 * enables the name field, and the name watcher sets signedByFilled; OK needs both flags and Clear
 * needs the signature. actionOk runs the signature insert and, in off-cycle mode, the status
 * update of type 361 transactions inside one ORMLite database transaction, so an exception in
 * either rolls both back and keeps the user on this screen.
 */
package abs.ra.activity.oneoffordering.delivernow;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActionActivity;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.misc.TransactionManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SettleDeliveryActivity extends AppCompatActivity
{
	private static final String TAG = SettleDeliveryActivity.class.getName();
	/**
	 * Decimal places used to round the computed total before it is stored and shown.
	 */
	private final int numberOfDecimals = RouteAssistantApp.getNoOfPriceDecimals();
	private GestureOverlayView gestureView;
	private EditText signedByEditText;
	/**
	 * Set by the name field's watcher; true while the field holds at least one character.
	 */
	private boolean signedByFilled;
	/**
	 * Set only when a gesture ends with at least one stroke of positive length, and reset only by
	 * the Clear button.
	 */
	private boolean signatureDrawn;
	private Button okButton;
	private Button clearButton;
	/**
	 * Rounded total kept from initViewAndData so the signature transaction records the same amount
	 * the user saw.
	 */
	private double totalValue;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settle_delivery);
		initViewAndData();
	}

	private void initViewAndData()
	{
		initSignedBy();

		TextView totalAmount = findViewById(R.id.txtSettleDeliveryAmount);
		List<TransactionDTO> transactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllOrderDeliveryTransactions(-1);
		// Each transaction adds getDouble1() times getLong1(); for example 2.50 x 3 plus 1.25 x 2
		// gives 7.50 + 2.50 = 10.00, and an empty list gives 0.
		double amount = transactions.stream().mapToDouble(t -> t.getDouble1() * t.getLong1()).sum();
		amount = Utils.round(amount, numberOfDecimals);
		// The label always shows two decimals, while the stored value keeps the configured number
		// of decimals.
		totalAmount.setText(getString(R.string.txtDollarAmount, Utils.formatDouble(amount, 2)));
		this.totalValue = amount;

		okButton = findViewById(R.id.btnSettleDeliveryOk);
		clearButton = findViewById(R.id.btnSettleDeliveryClear);
		Button cancelButton = findViewById(R.id.btnSettleDeliveryCancel);

		okButton.setOnClickListener(v -> actionOk());
		clearButton.setOnClickListener(v ->
		{
			// Resets both flags before clearing the text, so the text watcher's setButtonsState
			// call sees no signature and disables OK and Clear.
			signatureDrawn = false;
			signedByFilled = false;
			gestureView.clear(false);
			signedByEditText.getText().clear();
			// The name field stays disabled until a new non-blank signature is drawn.
			signedByEditText.setEnabled(false);
		});
		cancelButton.setOnClickListener(v -> finish());

		// Runs after the Clear listener is registered; the lambda reads gestureView only when
		// clicked, by which time it is assigned.
		initGestureView();
		setSupportActionBar(findViewById(R.id.toolbar));
	}

	private void actionOk()
	{
		try
		{
			// Both writes share one transaction: if either throws, neither is kept.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () ->
			{
				// Insert the signature transaction
				createDeliveryNowSignature();
				// In off-cycle mode, mark the order-now transactions as ready
				updateOrderNowTransactionsToStatusReadyForExport();

				return null;
			});
		}
		catch (Exception e)
		{
			RaLog.e(TAG, e);
			// On failure the error is logged and no navigation happens, so the user can retry from
			// this screen.
			return;
		}

		final Intent intent;
		if (RouteAssistantApp.isOffCycleMode())
		{
			intent = new Intent(this, OffCycleCustomerActionActivity.class);
		}
		else
		{
			intent = new Intent(this, StopActionsActivity.class);
		}
		// CLEAR_TOP brings back an existing instance of the target screen and drops the activities
		// above it, including this one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * In off-cycle mode, sets the status of all customer transactions of type 361 to 1.
	 */
	private void updateOrderNowTransactionsToStatusReadyForExport()
	{
		if (RouteAssistantApp.isOffCycleMode())
		{
			List<TransactionDTO> transactionList = DatabaseHelper.getInstance().getTransactionDBManager().getAllCustomerTransactionsByType(361);
			transactionList.stream().forEach(t -> t.setStatus(1));
			DatabaseHelper.getInstance().getTransactionDBManager().updateListOfRecordsInBatch(transactionList);
		}
	}

	/**
	 * Insert a signature transaction (type 362) holding the signer's name, the total value and the signature image.
	 */
	private void createDeliveryNowSignature()
	{
		RouteDTO routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		StopDTO stopDTO = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());

		TransactionDTO transactionDTO = new TransactionDTO();
		// The route ID stored is the route's original ID, not the local key used to look it up.
		transactionDTO.setRouteID(routeDTO.getOriginalRouteID());
		transactionDTO.setRouteDto(routeDTO);
		transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		// In off-cycle mode the transaction carries no stop, since the stop fields are set only in
		// route mode.
		if (!RouteAssistantApp.isOffCycleMode())
		{
			transactionDTO.setStopDto(stopDTO);
			transactionDTO.setStopID(stopDTO.getOriginalID());
		}
		transactionDTO.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
		transactionDTO.setType(362);
		// Off-cycle signatures get status 1, the same value the type 361 transactions are moved to
		// in this mode; route signatures get 0.
		transactionDTO.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
		transactionDTO.setMobileDeviceData(RouteAssistantApp.getCurrentRoute().getMobileDeviceData());
		transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		// String3 holds the signer's name and Double1 the total computed in initViewAndData.
		transactionDTO.setString3(signedByEditText.getText().toString());
		transactionDTO.setDouble1(totalValue);

		// Attaches the image before the insert so the row is created with its signature bytes.
		setTransactionSignature(transactionDTO);
		DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
	}

	private void setTransactionSignature(TransactionDTO transactionDTO)
	{
		byte[] byteArray;
		// Dropping the old cache and re-enabling caching makes getDrawingCache build a bitmap of
		// what is drawn now.
		gestureView.destroyDrawingCache();
		gestureView.setDrawingCacheEnabled(true);
		if (gestureView.getDrawingCache() != null)
		{
			// The captured view is scaled to a fixed 235 by 71 pixels regardless of the pad's size
			// on screen.
			Bitmap bitMap = Bitmap.createScaledBitmap(gestureView.getDrawingCache(),
					235, 71, false);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so Android ignores the quality argument of 0 here.
			bitMap.compress(Bitmap.CompressFormat.PNG, 0, stream);
			byteArray = stream.toByteArray();
		}
		else
		{
			// With no drawing cache the transaction is saved with a null signature image.
			byteArray = null;
		}

		transactionDTO.setImageSignature(byteArray);
	}

	private void initGestureView()
	{
		gestureView = findViewById(R.id.signaturePadSettleDelivery);
		gestureView.addOnGestureListener(new CustomGestureViewListener());
	}

	private class CustomGestureViewListener implements GestureOverlayView.OnGestureListener
	{
		public void onGesture(GestureOverlayView overlay, MotionEvent event)
		{
		}

		/**
		 * Prevents the parent containers from intercepting the touch events
		 * while the signature is being drawn.
		 */
		public void onGestureStarted(GestureOverlayView overlay, MotionEvent event)
		{
			// Stops parent containers from taking the touch events while the signature is being
			// drawn; released again when the gesture ends.
			gestureView.getParent().requestDisallowInterceptTouchEvent(true);
		}

		public void onGestureEnded(GestureOverlayView overlay, MotionEvent event)
		{
			gestureView.getParent().requestDisallowInterceptTouchEvent(false);

			// Taps or zero-length strokes do not count as a signature and leave the buttons as
			// they were.
			if (!isSignatureBlank())
			{
				signatureDrawn = true;
				signedByEditText.setEnabled(true);
				setButtonsState();
			}
		}

		public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event)
		{
		}

		/**
		 * Returns true when there is no gesture, no stroke list, an empty list, or every stroke
		 * has length 0; it stops at the first stroke with positive length.
		 */
		private boolean isSignatureBlank()
		{
			boolean result = true;
			if (gestureView.getGesture() != null && gestureView.getGesture().getStrokes() != null)
			{
				ArrayList<GestureStroke> gestureStrokesList = gestureView.getGesture().getStrokes();
				if (!gestureStrokesList.isEmpty())
				{
					for (GestureStroke gestureStroke : gestureStrokesList)
					{
						if (gestureStroke.length > 0)
						{
							result = false;
							break;
						}
					}
				}
			}
			return result;
		}
	}

	private void initSignedBy()
	{
		signedByEditText = findViewById(R.id.editSettleDeliverySignedBy);
		signedByEditText.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Whitespace alone counts as filled, since only emptiness is checked.
				signedByFilled = !s.toString().isEmpty();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				setButtonsState();
			}
		});
	}

	/**
	 * Clear is enabled whenever a signature exists; OK also requires a signer's name.
	 */
	private void setButtonsState()
	{
		clearButton.setEnabled(signatureDrawn);
		okButton.setEnabled(signatureDrawn && signedByFilled);
	}
}
