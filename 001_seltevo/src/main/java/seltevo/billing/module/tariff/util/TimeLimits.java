/*
 * Edits four numeric time limits (hour, month, day of month, day of week) and converts them to and
 * from a string of alternating keys and values separated by "_". The host calls setData to fill
 * the fields and getData to read them back, and toString gives a readable summary that skips zero
 * fields. startEdit copies the current values into the _b_ fields. The Cancel button writes that
 * copy back through restoreValues and hides the panel, while OK hides it and keeps the edits.
 * startEdit should therefore run before the user edits, because the copy is all that Cancel can
 * restore.
 */
package seltevo.billing.module.tariff.util;

import seltevo.billing.module.common.MaskInputTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Утилитный класс для установки расширенных лимитов на период, в котором можно задать дополнительные параметры:
 * - час в сутках;
 * - число месяца;
 * - день недели;
 * - месяц.
 */

public class TimeLimits extends JPanel{
    /**
     * Copies taken by startEdit and read only by restoreValues. Until startEdit runs they hold the
     * Java default 0, so an early Cancel sets every field to 0.
     */
    private long _b_hour;
    private long _b_dayOfMonth;
    private long _b_dayOfWeek;
    private long _b_month;

    private MaskInputTextField _hour = new MaskInputTextField(0, 24, 20);
    private MaskInputTextField _dayOfMonth = new MaskInputTextField(1, 31, 20);
    private MaskInputTextField _dayOfWeek = new MaskInputTextField(1, 7, 20);
    private MaskInputTextField _month = new MaskInputTextField (1, 12, 20);

    public TimeLimits(){
        super();
        setLayout(new GridBagLayout());

        // Labels sit in column 0 with no weight, and fields sit in column 1 with weightx 1, so the
        // fields take all extra width. The rows run 0 to 3 in the order hour, month, day of month,
        // day of week.
        add(new JLabel("Часы:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5), 0, 0));
        add(_hour, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 5, 5), 0, 0));

        add(new JLabel("Месяцы:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5), 0, 0));
        add(_month, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5), 0, 0));

        add(new JLabel("Дни месяца:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5), 0, 0));
        add(_dayOfMonth, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5), 0, 0));

        add(new JLabel("Дни недели:"), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5), 0, 0));
        add(_dayOfWeek, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5), 0, 0));

        BGButtonPanelOkCancel yesNoPane = new BGButtonPanelOkCancel();
        // The button panel sits in row 4 and spans both columns.
        add(yesNoPane, new GridBagConstraints(0, 4, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        yesNoPane.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String command=e.getActionCommand();
                // Only the commands "ok" and "cancel" act. A null or any other command leaves the
                // panel visible and unchanged.
                if(command!=null){
                    if(command.equals("ok")){
                        setVisible(false);
                    } else if(command.equals("cancel")){
                        // The values are restored before the panel hides, so a later getData sees
                        // the values saved by startEdit, not the abandoned edits.
                        restoreValues();
                        setVisible(false);
                    }
                }
            }
        });
    }

    public void setData(String data){
        // Empty input resets all four fields to 0, so no value from an earlier setData survives.
        if(Utils.isEmptyString(data)){
            _hour.setLong(0);
            _month.setLong(0);
            _dayOfMonth.setLong(0);
            _dayOfWeek.setLong(0);
            return;
        }
        // Tokens are read in pairs, key then value. For example, "hour_5_month_3" sets hour to 5
        // and month to 3, and leaves day of month and day of week at their current values. Unknown
        // keys are skipped with their value, and a key with no value is ignored. StringTokenizer
        // merges consecutive "_" characters, so empty tokens never appear.
        StringTokenizer st = new StringTokenizer(data, "_");
        while(st.hasMoreTokens()){
            String key = st.nextToken();
            if(st.hasMoreTokens()){
                String value = st.nextToken();
                if(key.equals("hour")){
                    _hour.setLong(Utils.parseLong(value, 0));
                } else if(key.equals("month")){
                    _month.setLong(Utils.parseLong(value, 0));
                } else if(key.equals("dayOfMonth")){
                    _dayOfMonth.setLong(Utils.parseLong(value, 0));
                } else if(key.equals("dayOfWeek")){
                    _dayOfWeek.setLong(Utils.parseLong(value, 0));
                }
            }
        }
    }

    /**
     * Writes all four pairs in a fixed order, zeros included, with no trailing "_". With hour 5
     * and the rest 0 it gives "hour_5_month_0_dayOfMonth_0_dayOfWeek_0", which setData reads back
     * to the same values.
     */
    public String getData(){
        StringBuffer result = new StringBuffer();

        result.append("hour");
        result.append("_");
        result.append(String.valueOf(_hour.getLong()));
        result.append("_");

        result.append("month");
        result.append("_");
        result.append(String.valueOf(_month.getLong()));
        result.append("_");

        result.append("dayOfMonth");
        result.append("_");
        result.append(String.valueOf(_dayOfMonth.getLong()));
        result.append("_");

        result.append("dayOfWeek");
        result.append("_");
        result.append(String.valueOf(_dayOfWeek.getLong()));

        return result.toString();
    }

    /**
     * A field is listed only when its value is non-zero, and it is shown by its text rather than
     * its number. With field texts 5 for hour and 3 for month the result is "Часы => 5; Месяцы =>
     * 3". When all four are zero the placeholder is returned.
     */
    public String toString(){
        String result = "Пустой набор!";
        StringBuffer sb = new StringBuffer();
        if(_hour.getLong() != 0){
            sb.append("Часы => ").append(_hour.getText()).append("; ");
        }
        if(_month.getLong() != 0){
            sb.append("Месяцы => ").append(_month.getText()).append("; ");
        }
        if(_dayOfMonth.getLong() != 0){
            sb.append("Числа месяца => ").append(_dayOfMonth.getText()).append("; ");
        }
        if(_dayOfWeek.getLong() != 0){
            sb.append("Дни недели => ").append(_dayOfWeek.getText()).append("; ");
        }
        if(sb.length() != 0){
            // Every part appends "; ", so the last separator is cut off here.
            if(sb.toString().endsWith("; ")){
                result = sb.substring(0, sb.length()-2);
            } else {
                result = sb.toString();
            }
        }
        return result.toString();
    }

    /**
     * Must be called when editing begins. Cancel later restores exactly these four numbers.
     */
    public void startEdit(){
        _b_hour = _hour.getLong();
        _b_dayOfMonth = _dayOfMonth.getLong();
        _b_dayOfWeek = _dayOfWeek.getLong();
        _b_month = _month.getLong();

    }

    /**
     * Called only from the Cancel branch of the button listener.
     */
    private void restoreValues(){
        _hour.setLong(_b_hour);
        _dayOfMonth.setLong(_b_dayOfMonth);
        _dayOfWeek.setLong(_b_dayOfWeek);
        _month.setLong(_b_month);
    }
}
