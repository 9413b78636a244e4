/*
 * Limits an editable field to at most one digit after the first decimal point by trimming the end
 * of the text after each change.
 */
package abs.ra.util;

import android.text.Editable;
import android.text.TextWatcher;

public class DecimalsFormat implements TextWatcher{

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // get text length
        int position = s.length();
        // get number of decimal
        String decimal = s.toString();
        int nrDecimals = nrOfDecimal(decimal);
        // drop the last character when more than one decimal was entered
        if(position>0 && nrDecimals > 1){
            // Editing the Editable inside afterTextChanged fires the watcher again, so a paste of
            // "1.234" is trimmed one character per call until "1.2" remains.
            s.delete(position-1,position);
        }
    }

    /**
     * Counts characters after the first dot: "12.345" gives 6 - 3 = 3, and text without a dot
     * gives n - n = 0.
     */
    private int nrOfDecimal(String s){
        int n = s.length();
        int nrOfZeros = n;
        for(int i = 0 ; i < n ; i++){
            if(s.charAt(i) == '.'){
                nrOfZeros = i+1;
                break;
            }
        }

        return n - nrOfZeros;
    }

}
