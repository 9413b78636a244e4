/*
 * Reorders a shared list of stops while rows are dragged in a recycling view. hoverPosition
 * animates the move, swaps the two entries, then refreshes the adapter, which it casts to
 * StopsAdapter. setStopNumber copies a number onto the stop with a matching id and flags it.
 */
package abs.ra.activity.adapter;

import abs.ra.RaLog;
import abs.ra.activity.StopsAdapter;
import abs.ra.dao.StopDTO;
import abs.ra.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class HoverOperation {
	List<StopDTO> stopList;

	public HoverOperation(List<StopDTO> stopList) {
		this.stopList = stopList;
	}

	public List<StopDTO> getStopList() {
		return stopList;
	}

	public void hoverPosition(DynamicRecyclingView pRecyclerView, int oldpos, int newPos) {
		if (oldpos == -1) {
			return;
		}
		if (oldpos != newPos) {
			pRecyclerView.animatePositionMove(newPos, oldpos);
			swapElements(stopList, oldpos, newPos);
			((StopsAdapter) pRecyclerView.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Stop numbers are swapped along with the objects, so the numbers stay in index order: objects
	 * numbered 3 at index 1 and 5 at index 2 trade places, and the one now at index 1 carries 3.
	 */
	public void swapElements(List<StopDTO> list, int index1, int index2) {
		try {
			StopDTO first = list.get(index1);
			StopDTO second = list.get(index2);
			if (first.getStopmumber() == 0 || second.getStopmumber() == 0) {// a stop with number 0 is not moved
				return;
			}

			int temp = second.getStopmumber();
			second.setStopnumber(first.getStopmumber());
			first.setStopnumber(temp);

			first.setChangedStopNr(true);
			second.setChangedStopNr(true);
			list.set(index1, second);
			list.set(index2, first);
		} catch (IndexOutOfBoundsException e) {
			RaLog.e("", e);
		}
	}

	public void setStopNumber(StopDTO stopDTO) {
		for (StopDTO stopDTO2 : stopList) {
			if (stopDTO2.getId() == stopDTO.getId()) {
				stopDTO2.setStopnumber(stopDTO.getStopmumber());
				stopDTO2.setZeroStop(true);
				stopDTO2.setChangedStopNr(true);
				break;
			}
		}
	}

	public void orderStopsByNumber() {
		Utils.orderStopsByNumber(stopList);
	}

	public List<Integer> getStopsNumbers() {
		List<Integer> stopNumbersList = new ArrayList<Integer>();
		for (StopDTO stopDTO : this.stopList) {
			stopNumbersList.add(stopDTO.getStopmumber());
		}
		return stopNumbersList;
	}

}
