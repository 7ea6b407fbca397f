/*
 * Swing tab that loads a DBF file chosen by the user and either shows its records in a table or
 * exports them to a semicolon-separated CSV file. Both buttons first check the chosen file through
 * getSelectedFile. They then read it through prepareReader, which applies the optional encoding
 * typed in the text field. Each cell is turned into text by parseRecordValue: the table keeps each
 * numeric field's own decimal count, while the export always asks for two.
 */
package ru.seltevo.bgbilling.kernel.util.dbfviewer.client;

import com.opencsv.CSVWriter;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.BGTabPanel;
import seltevo.billing.module.common.BGTextField;

import com.linuxense.javadbf.DBFException;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import ru.seltevo.common.Utils;

public class DBFViewer extends BGTabPanel {

    private JTable table = new JTable( 0, 0 );
    private BGSelectFilePanel selectFile = new BGSelectFilePanel(this, false, false);
    private BGButton openButton = new BGButton( "Открыть" );
    private BGButton saveButton = new BGButton("Сохранить в ...");
    /**
     * Charset name handed to the DBF reader; while blank, the reader keeps its own default.
     */
    private BGTextField encoding = new BGTextField();

    /**
     * Exceptions from building the layout are only printed, so the tab is still created even if
     * initialize stops part way.
     */
    public DBFViewer( JFrame parentFrame ) {
        super ( "dbfViewer", "DBFViewer" );
        this.module = "dbfviewer";
        this.parentFrame = parentFrame;
        try {
            initialize();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    private void initialize() throws Exception {
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add( openButton, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add( saveButton, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

        this.setLayout( new GridBagLayout() );
        this.add( new JLabel("Файл DBF:"), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        this.add( selectFile, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        this.add( new JLabel("Кодировка:"), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        this.add( encoding, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        this.add( buttonPanel, new GridBagConstraints( 0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        // The table sits in the last grid row with a vertical weight of 1, so it takes all the
        // height left after the file, encoding and button rows.
        this.add( new JScrollPane( table ), new GridBagConstraints( 0, 3, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

        openButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File sf = getSelectedFile();
                if (sf == null)
                    return;
                try {
                    // Any exception from readDBF, not only I/O errors, is reported through the
                    // same error dialog.
                    readDBF(sf);
                }
                catch (Exception ex) {
                    JOptionPane.showMessageDialog(DBFViewer.this, "Ошибка чтения dbf-файла!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                }
            }
        });
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File sf = getSelectedFile();
                if (sf == null)
                    return;

                JFileChooser jfc = new JFileChooser();
                jfc.setFileFilter(new FileFilter() {
                    @Override
                    public String getDescription() {
                        return "CSV";
                    }
                    @Override
                    public boolean accept(File pathname) {
                        if (pathname.isDirectory() || pathname.getName().endsWith(".csv"))
                            return true;
                        else
                            return false;
                    }
                });
                if (jfc.showSaveDialog(DBFViewer.this) == JFileChooser.APPROVE_OPTION) {
                    try {
                        File file = jfc.getSelectedFile();
                        // The extension is appended when missing, e.g. "report" becomes
                        // "report.csv"; endsWith is case-sensitive, so "report.CSV" becomes
                        // "report.CSV.csv".
                        if (!file.getName().endsWith(".csv"))
                            file = new File(file.getAbsolutePath() + ".csv");

                        // Fields are separated by ';', and writeNext(strs, false) lets opencsv
                        // quote only the values that need it instead of every value.
                        CSVWriter csvWriter = new CSVWriter(new FileWriter(file), ';');
                        // done turns true only after every record is written and flushed, so after
                        // any failure, runtime exceptions included, the finally block closes the
                        // writer and then deletes the output file.
                        boolean done = false;
                        try {
                            DBFReader dbfR = prepareReader(sf);
                            // Each CSV row holds only the record's values in field order; no
                            // header row of field names is written.
                            for (int i = 0; i < dbfR.getRecordCount(); i++) {
                                Object[] obs = dbfR.nextRecord();
                                String[] strs = new String[obs.length];
                                for (int j = 0; j < obs.length; j++)
                                    strs[j] = parseRecordValue(obs[j], dbfR.getField(j), 2);
                                csvWriter.writeNext(strs, false);
                            }
                            csvWriter.flush();
                            done = true;
                        } finally {
                            csvWriter.close();
                            if (!done)
                                file.delete();
                        }
                    }
                    catch (IOException ex) {
                        JOptionPane.showMessageDialog(DBFViewer.this, "Ошибка записи csv-файла!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

	/**
	 * Warns the user and returns null when nothing is chosen or the path no longer exists, so both
	 * button handlers just return on null.
	 */
	private File getSelectedFile() {
        File sf = selectFile.getSelectedFile();
        if (sf == null || !sf.exists()) {
            JOptionPane.showMessageDialog(this, "Выберите файл!", "Сообщение", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        return sf;
    }

    /**
     * Reuses the DefaultTableModel created by JTable(0, 0), resetting its columns to the field
     * names and its row count to the record count before filling cells, so opening another file
     * overwrites the previous contents.
     */
    private void readDBF(File sf) throws Exception {
        DBFReader dbfR = prepareReader(sf);
        DefaultTableModel tableModel = (DefaultTableModel)table.getModel();
        tableModel.setColumnCount(dbfR.getFieldCount());
        Object[] irs = new Object[dbfR.getFieldCount()];
        for (int f = 0; f < dbfR.getFieldCount(); f++)
            irs[f] = dbfR.getField(f).getName();
        tableModel.setColumnIdentifiers(irs);

        tableModel.setRowCount(dbfR.getRecordCount());
        for (int r = 0; r < dbfR.getRecordCount(); r++) {
            Object[] obs = dbfR.nextRecord();
            for (int f = 0; f < dbfR.getFieldCount(); f++) {
                // -1 tells parseRecordValue to use the field's own declared decimal count.
                String str = parseRecordValue(obs[f], dbfR.getField(f), -1);

                tableModel.setValueAt(str, r, f);
            }
        }
    }

	/**
	 * Reads the whole file into memory and closes the stream before building the reader, so the
	 * file is not held open while the table or CSV is produced. A read failure is rethrown as
	 * DBFException carrying the original message.
	 */
	private DBFReader prepareReader(File sf) throws DBFException, FileNotFoundException {
		byte[] data = new byte[(int)sf.length()];
		FileInputStream in = new FileInputStream(sf);
		try {
			new DataInputStream(in).readFully(data);
		} catch (IOException ex) {
			throw new DBFException(ex.getMessage());
		} finally {
			try { in.close(); } catch (IOException ex) {}
		}
		DBFReader dbfR = new DBFReader(new ByteArrayInputStream(data));
        if (Utils.notBlankString(encoding.getText()))
            dbfR.setCharactersetName(encoding.getText());
		return dbfR;
	}

    /**
     * Converts one record value to trimmed text, chosen by the field's data type. Null yields an
     * empty string, and a decimalCount of -1 means the field's declared decimal count is used.
     */
    private String parseRecordValue(Object object, DBFField dbfF, int decimalCount) {
        String str = "";
        if (object != null)
            switch (dbfF.getDataType()) {
                case DBFField.FIELD_TYPE_C:
                    str = (String)object;
                    break;
                case DBFField.FIELD_TYPE_D:
                    str = TimeUtils.format((Date)object, "dd.MM.yyyy HH:mm:ss");
                    break;
                case DBFField.FIELD_TYPE_N:
                    // The reader must deliver numeric values as Double for this cast to succeed.
                    str = Utils.formatBigDecimal(new BigDecimal((Double)object), decimalCount != -1 ? decimalCount : dbfF.getDecimalCount());
                    break;
                default:
                    str = object.toString();
                    break;
            }
        // Trimming removes leading and trailing blanks, such as the space padding of fixed-width
        // DBF fields; "ABC" stored in a 10-character field comes back without its seven trailing
        // spaces.
        return str.trim();
    }
}
