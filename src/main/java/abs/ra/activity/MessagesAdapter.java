/*
 * Binds a list of ContactDTO messages to list rows. Each new row is inflated from list_messages,
 * and its child views are cached in a ViewHolder kept as the row's tag so recycled rows can reuse
 * them. getView assigns the shared holder field and then runs private helpers in turn. Each helper
 * sets text, color and visibility for one group of views from the DTO's absolute id, follow-up
 * date, category, contact person and status. getView then fills in the reply, message and priority
 * lines itself.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactCategoryDTO;
import abs.ra.dao.ContactDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.List;

public class MessagesAdapter extends BaseAdapter {
	Context context;
	Resources res;
	List<ContactDTO> messagesList;
	/**
	 * Reassigned on every getView call, so the helpers and getHolder act on the row bound most
	 * recently, not on any fixed position.
	 */
	ViewHolder holder;
	LayoutInflater inflater;

	public MessagesAdapter(Context context, Activity activity, List<ContactDTO> messagesList) {
		super();
		this.context = context;
		this.messagesList = messagesList;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		res = context.getResources();
	}

	@Override
	public int getCount() {
		// A null list counts as empty and gives zero rows.
		return messagesList != null ? messagesList.size() : 0;
	}

	@Override
	public ContactDTO getItem(int position) {
		// Returns null instead of throwing when the list is null or the position is at or beyond
		// its size.
		return messagesList != null && messagesList.size() > position ? messagesList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		ContactDTO msg = getItem(position);
		// A missing DTO maps to id 0.
		return msg != null ? msg.getId() : 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// A fresh row looks up each child view once and stores them in its tag, so recycled
			// rows skip findViewById.
			view = inflater.inflate(R.layout.list_messages, null);
			holder = new ViewHolder();
			holder.category = view.findViewById(R.id.txtCategory);
			holder.repliedYN = view.findViewById(R.id.txtStatus);
			holder.message = view.findViewById(R.id.txtMessage);
			holder.replyMessage = view.findViewById(R.id.txtResponse);
			holder.contactPerson = view.findViewById(R.id.txtContactPerson);
			holder.date = view.findViewById(R.id.txtDate);
			holder.priority = view.findViewById(R.id.txtPriority);
			holder.txtBlockDeparture = view.findViewById(R.id.txtBlockDeparture);
			holder.txtContactCategoryTextToShow = view.findViewById(R.id.txtContactCategoryTextToShow);
			holder.srNumber = view.findViewById(R.id.txtSRNumber);
			holder.layoutSrNumber = view.findViewById(R.id.layoutSRNumber);

			view.setTag(holder);
		} else {
			// A recycled row reuses the holder cached in its tag.
			holder = (ViewHolder) view.getTag();
		}
		ContactDTO conversionDTO = messagesList.get(position);
		// A null entry returns the row without running any of the binding below.
		if (conversionDTO == null) {
			return view;
		}

		// These helpers write through the holder field, so they must run after it is assigned
		// above.
		viewMessageBasedOnAbssoluteID(conversionDTO);
		viewMessageBasedOnFollowUpDate(conversionDTO);
		viewMessageBasedOnContactCategory(conversionDTO);
		viewMessageBasedOnNameOfContactPerson(conversionDTO);
		viewContactCategoryTextToShow(conversionDTO);

		// Reset to VISIBLE first because a recycled row may have left it GONE.
		holder.replyMessage.setVisibility(View.VISIBLE);
		// The reply line needs a positive absolute id, a transaction, and follow-up notes other
		// than the empty string. The transaction's string2 is preferred when non-empty; otherwise
		// the notes are shown.
		boolean containsReplyAndTransaction = conversionDTO.getAbssoluteID() > 0 && conversionDTO.getTransaction() != null
				&& !"".equals(conversionDTO.getFollowUpNotes());
		if (containsReplyAndTransaction) {
			holder.replyMessage.setText(conversionDTO.getTransaction() != null && !conversionDTO.getTransaction().getString2().isEmpty() ? conversionDTO.getTransaction().getString2() : conversionDTO.getFollowUpNotes());
		} else {
			holder.replyMessage.setVisibility(View.GONE);
		}

		// A positive absolute id renders the message in black, otherwise in blue.
		if (conversionDTO.getAbssoluteID() > 0) {
			holder.message.setTextColor(Utils.getColor(R.color.textColorBlack));
		} else {
			holder.message.setTextColor(Utils.getColor(R.color.textColorBlue));
		}

		// Non-empty titles win; otherwise the contact notes are shown.
		holder.message.setText(!Utils.isEmptyString(conversionDTO.getTitles()) ? conversionDTO.getTitles() : conversionDTO.getContactNotes());

		holder.priority.setTextColor(Utils.getColor(R.color.textColorRed));

		// Only priority 3 shows the urgent label. Other values clear the text but leave its
		// visibility as it was.
		if (conversionDTO.getPriority() == 3) {
			holder.priority.setVisibility(View.VISIBLE);

			holder.priority.setText(res.getString(R.string.urgent));
		} else {
			holder.priority.setText("");
		}
		return view;
	}

	private void viewMessageBasedOnNameOfContactPerson(ContactDTO conversionDTO) {
		String nameOfContactPerson = getNameOfContactPerson(conversionDTO);
		// Hidden first so a recycled row cannot keep a previous name; shown only when a name was
		// found.
		holder.contactPerson.setVisibility(View.GONE);
		if (!nameOfContactPerson.isEmpty()) {
			holder.contactPerson.setVisibility(View.VISIBLE);
			holder.contactPerson.setText(nameOfContactPerson);
		}
	}

	private void viewMessageBasedOnContactCategory(ContactDTO conversionDTO) {
		ContactCategoryDTO contactCategory = conversionDTO.getCategory();
		// Teleservices rows replace the category label with the SR number layout.
		boolean teleservicesContact = isTeleservicesContact(conversionDTO);
		if (teleservicesContact) {
			holder.category.setVisibility(View.GONE);
			holder.layoutSrNumber.setVisibility(View.VISIBLE);
			holder.srNumber.setText(conversionDTO.getSrNumber());
		} else {
			holder.category.setText(contactCategory != null ? contactCategory.getDescription() : "");
			holder.layoutSrNumber.setVisibility(View.GONE);
			holder.category.setVisibility(View.VISIBLE);
		}
	}

	private void viewMessageBasedOnFollowUpDate(ContactDTO conversionDTO) {
		// A positive follow-up date shows the short day name plus the device-formatted date.
		// LocalDate.now().compareTo(date) is positive only when today is after that date, so
		// overdue dates turn red; today or later uses the normal line color.
		if (conversionDTO.getFollowUpDate() > 0) {
			String textDate = ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(conversionDTO.getFollowUpDate()))
					+ " "
					+ ABSDateUtils.formatDateUsingDeviceSettings(context,
					ABSDateUtils.fromLongToLocalDate(conversionDTO.getFollowUpDate()).atStartOfDay(), false);
			holder.date.setText(textDate);
			if (LocalDate.now().compareTo(ABSDateUtils.fromLongToLocalDate(conversionDTO.getFollowUpDate())) >= 1) {
				holder.date.setTextColor(Utils.getColor(R.color.textColorRed));
			} else {
				holder.date.setTextColor(Utils.getColor(R.color.listTextLine1Color));
			}
		} else {
			// Without a follow-up date, the notification text is shown in blue.
			holder.date.setText(res.getString(R.string.msgNotification));
			holder.date.setTextColor(Utils.getColor(R.color.textColorBlue));
		}
	}

	private void viewMessageBasedOnAbssoluteID(ContactDTO conversionDTO) {
		if (conversionDTO.getAbssoluteID() > 0) {
			// With a transaction the label is green and reads "replied" when a follow-up date
			// exists, otherwise "viewed"; the block-departure label is hidden.
			if (conversionDTO.getTransaction() != null) {
				holder.repliedYN.setTextColor(Utils.getColor(R.color.textColorGreen));
				holder.txtBlockDeparture.setVisibility(View.GONE);
				holder.repliedYN
						.setText(res.getString(conversionDTO.getFollowUpDate() > 0 ? R.string.replied : R.string.viewed));
			} else {

				// Without a transaction the block-departure label follows its flag, but it is
				// hidden again below when the message was viewed and the flag is set.
				holder.txtBlockDeparture.setVisibility(conversionDTO.isBlockDepartureOnStop() ? View.VISIBLE : View.GONE);
				if (conversionDTO.getFollowUpDate() > 0) {
					holder.repliedYN.setTextColor(Utils.getColor(R.color.textColorBlue));
					holder.repliedYN.setText(res.getString(R.string.toreply));
				} else if (conversionDTO.isMessageViewed() && conversionDTO.isBlockDepartureOnStop()) {
					holder.repliedYN.setTextColor(Utils.getColor(R.color.textColorGreen));
					holder.repliedYN.setText(res.getString(R.string.viewed));
					holder.txtBlockDeparture.setVisibility(View.GONE);
				} else {
					holder.repliedYN.setText("");
				}
			}
		} else {
			// A non-positive absolute id never shows the block-departure label; a transaction
			// marks the row as new in green.
			holder.txtBlockDeparture.setVisibility(View.GONE);
			if (conversionDTO.getTransaction() != null) {
				holder.repliedYN.setText(res.getString(R.string.snew));
				holder.repliedYN.setTextColor(Utils.getColor(R.color.textColorGreen));
			} else {
				holder.repliedYN.setText("");
			}
		}
	}

	private void viewContactCategoryTextToShow(ContactDTO conversionDTO) {
		String contactCategoryTextToShow;
		// Category text shows only for a status below 4 with a category present. For example,
		// status 4 hides it whatever the category, because the empty text sets the view to GONE.
		if (conversionDTO.getStatus() < 4 && conversionDTO.getCategory() != null) {
			contactCategoryTextToShow = conversionDTO.getCategory().getTextToShow();
		} else {
			contactCategoryTextToShow = "";
		}

		holder.txtContactCategoryTextToShow.setText(contactCategoryTextToShow);
		holder.txtContactCategoryTextToShow
				.setVisibility(!Utils.isEmptyString(contactCategoryTextToShow) ? View.VISIBLE : View.GONE);
	}

	private String getNameOfContactPerson(ContactDTO conversionDTO) {
		// The contact name takes precedence over the contact person's name. The result is never
		// null, so callers can call isEmpty on it directly.
		if (!Utils.isEmptyString(conversionDTO.getContactName())) {
			return conversionDTO.getContactName();
		}
		return conversionDTO.getContactPerson() != null && conversionDTO.getContactPerson().getName() != null
				? conversionDTO.getContactPerson().getName()
				: "";
	}

	private boolean isTeleservicesContact(ContactDTO contactDTO) {
		// Needs both the TELESERVICES module and a non-empty SR number; a null DTO counts as not
		// teleservices.
		return contactDTO != null && RouteAssistantApp.hasModule("TELESERVICES")
				&& !Utils.isEmptyString(contactDTO.getSrNumber());
	}

	/**
	 * Returns the holder of the most recently bound row.
	 */
	public ViewHolder getHolder() {
		return holder;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is enabled for selection.
		return true;
	}

	/**
	 * Holds one row's eleven cached views. The getters expose seven of them; the rest are reached
	 * only by the adapter's own code.
	 */
	public static class ViewHolder {
		private TextView category, repliedYN, message, replyMessage, contactPerson, date, priority, txtBlockDeparture, txtContactCategoryTextToShow, srNumber;
		private LinearLayout layoutSrNumber;

		public TextView getRepliedYN() {
			return repliedYN;
		}

		public TextView getCategory() {
			return category;
		}

		public TextView getContactPerson() {
			return contactPerson;
		}

		public TextView getReplyMessage() {
			return replyMessage;
		}

		public TextView getMessage() {
			return message;
		}

		public TextView getDate() {
			return date;
		}

		public TextView getPriority() {
			return priority;
		}
	}

}
