/*
 * Edits up to five contract phone numbers as a ParameterEditor, each with a label and a comment.
 * setData fetches a "PhoneInfo" document, and setDocument spreads each 11-digit number over the
 * three parts of a PhoneField using a two-digit format. updateData joins the parts back, derives
 * the format from the part lengths, checks every row and only then sends "UpdatePhoneInfo". The
 * phones, comments and labels lists are parallel and indexed by row 0 to 4. Pasted text goes
 * through PhoneField.setText, which falls back to a pop-up of split variants when the text does
 * not parse into parts.
 */
package seltevo.billing.module.contract;

import seltevo.billing.ShellFrame;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGMaskTextField;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class PhoneEditor extends ParameterEditor {

	/**
	 * Limits a mask part by length. min is ignored, and max is the length at which the part counts
	 * as full. Text is valid when it is blank or parses as a long.
	 */
	class Validator extends BGMaskTextField.FieldValidator {
		private int max;
		public Validator(final int min, final int max) {				
			this.max = max;
		}
		@Override
		public boolean isFull(String text, int num, int size) {
			try {
				return text.length() >= max ? true : false;
			} catch (Exception e) {
				return false;
			}
		}
		@Override
		public boolean isValid(String text, int num, int size) {
			try {					
				// пустое поле допустимо
				if (Utils.isBlankString(text)) return true;
				
				Long.parseLong(text);
				return true;
			} catch (Exception e) {
				return false;
			}							
		}		
	}

	/**
	 * Приходит текст из которого разбираются части
	 * через + и ( ). Затем заносится по местам
	 * 
	 * Из текста "+7" идет замена  ( " "  ->  "()" )
	 */
	
	// Элемент редактирование телефонных номеров (3-х частный)		
	class PhoneField extends BGMaskTextField {		
		
		JPopupMenu variation;
		
		PhoneField() {
			// The three validators cap the parts at 1, 6 and 11 characters: the first part, the
			// bracketed part and the last part.
			super("+ (      )           ", "+()", new Validator(0,1), new Validator(0,6), new Validator(0,11));
			setHorizontalAlignment(SwingConstants.CENTER);			
			setCopyPasteCutAll("");
		}
		@Override 
		protected void createLeftBox(int gridx) {
			add(Box.createHorizontalGlue(),
					new GridBagConstraints(gridx, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
		}
		
		@Override 
		protected void createRightBox(int gridx) {
			add(Box.createHorizontalGlue(),
					new GridBagConstraints(gridx, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
		}
		
		/**
		 * Falls back to the variant pop-up whenever the strict parse returns false. That includes
		 * the case where all tokens were set but one part ended empty or invalid.
		 */
		public void setText(String delimitedData) {
			if (!standartSetText(delimitedData))
				showVariantPhone(delimitedData);
		}
		
		/**
		 * Strips spaces and a leading '+', then splits on '+', '(' and ')'. For example, "+7 (347)
		 * 2123456" becomes "7(347)2123456" and splits into "7", "347" and "2123456", one token per
		 * part. Empty input clears the field and returns true. Otherwise the result is true only
		 * when the token count matches and every part ends non-empty and valid.
		 */
		private boolean standartSetText(String delimitedData) {
			boolean result = true;
			if (!Utils.isEmptyString(delimitedData)) {
				delimitedData = delimitedData.replaceAll(" ", "");
				if (delimitedData.startsWith("+"))
					delimitedData = delimitedData.substring(1);
				String[] tokens;
				tokens = delimitedData.split("\\+|\\(|\\)");
				// If the token count differs from the number of parts, the parts keep their old
				// text and the result is false.
				if (tokens.length == maskTextFields.size()) {
					for (int index = 0; index < tokens.length; index++) {
						setText(index, tokens[index]);
					}
				} else {
					result = false;
				}
				// Runs even when the token count did not match, so the filled flags reflect
				// whatever text the parts already held.
				for (MaskTextFieldItem item : maskTextFields) {
					if (item.getText().length() <= 0 || !item.isFieldValid()) {
						result = false;
					}
					item.filled = (item.getText().length() > 0) && item.isFieldValid();
				}
			} else {
				clear();
			}			
			return result;
		}
		
		/**
		 * Removes '+', brackets, spaces and dashes. An 11-character result gets four menu items
		 * that put none, 2, 3 or 4 digits in brackets; "73472123456" offers "+7 3472123456", "+7
		 * (34) 72123456", "+7 (347) 2123456" and "+7 (3472) 123456". Any other length goes whole
		 * into the last part if it is all digits; otherwise an error dialog is shown.
		 */
		private void showVariantPhone(String str) {
			variation =  new JPopupMenu();
			variation.setBackground(Color.GREEN);
			JLabel label = new JLabel(" Выберите вариант");
			label.setPreferredSize(new Dimension(5,20));
			variation.add(label);
			
			str = str.replaceAll("\\+", "");
			str = str.replaceAll("\\)", "");
			str = str.replaceAll("\\(", "");
			str = str.replaceAll(" ", "");
			str = str.replaceAll("-", "");
			if (str.length() == 11) {
				// With no bracket digits the action command carries an empty "()", so the split
				// still yields three tokens, with an empty middle one.
				setJMenuItem("+"+str.substring(0, 1)+" "+str.substring(1, str.length()), "+"+str.substring(0, 1)+"()"+str.substring(1, str.length()));
				setJMenuItem("+"+str.substring(0, 1)+" ("+str.substring(1, 3)+") "+str.substring(3, str.length()));
				setJMenuItem("+"+str.substring(0, 1)+" ("+str.substring(1, 4)+") "+str.substring(4, str.length()));
				setJMenuItem("+"+str.substring(0, 1)+" ("+str.substring(1, 5)+") "+str.substring(5, str.length()));
				
				// The menu is anchored on the outer editor at this field's own position.
				variation.show(PhoneEditor.this, getX(), getY());
			} else {			
				Pattern pattern = Pattern.compile("\\D");
				Matcher matcher = pattern.matcher(str);
				if (!matcher.find()) {
					setText(2,str);
				} else {
					JOptionPane.showMessageDialog(ShellFrame.getFrame(), "Вставляемый номер содержит не только цифры!","Ошибка", JOptionPane.OK_OPTION);
				}
			}
		}
		/**
		 * The action command is the label without spaces, e.g. "+7 (347) 2123456" gives
		 * "+7(347)2123456", which standartSetText splits directly.
		 */
		private void setJMenuItem(String number) {
			setJMenuItem(number, number.replaceAll(" ", ""));
		}
		private void setJMenuItem(String number, String actionCommand) {
			
			ActionListener listener = new ActionListener() {			
				@Override
				public void actionPerformed(ActionEvent e) {
					// Calls the strict parse rather than setText, so a failed choice cannot reopen
					// the pop-up; the boolean result is ignored.
					standartSetText(e.getActionCommand());
				}
			};			
			JMenuItem item = new JMenuItem(number);
			item.setActionCommand(actionCommand);			
			item.addActionListener(listener);
			variation.add(item);
		}
	}
	
	private List<PhoneField> phones = new ArrayList<>();
	private List<BGTextField> comments = new ArrayList<>();
	private List<JLabel> labels = new ArrayList<>();
	private JLabel numLabel = new JLabel("Номер");
	private JLabel commLabel = new JLabel("Комментарий");
	int countPhone = -1;
	
	public PhoneEditor() {		
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {			
		// Creates five rows. updateData and setDocument loop over the same count, so each list
		// must keep exactly five entries.
		for (int i = 0; i < 5; i++) {
			comments.add(new BGTextField());
			labels.add(new JLabel("Телефон "+(i+1)));
			phones.add(new PhoneField());
		}				
		
		numLabel.setHorizontalAlignment(JLabel.CENTER);
		commLabel.setHorizontalAlignment(JLabel.CENTER);
		setLayout(new GridBagLayout());
		// Column 0 holds the row labels, with a blank placeholder in the header row. Column 1
		// holds the phone fields and column 2 the comments, which take all extra width.
		add(new JPanel(), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		add(numLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		add(commLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		
		for (int i = 0; i < 5; i++) {
			add(labels.get(i), new GridBagConstraints(0, i + 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));			
			add(phones.get(i), new GridBagConstraints(1, i + 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));	
			add(comments.get(i), new GridBagConstraints(2, i + 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));			
		}
	}
	
	@Override
	public boolean updateData() {
		boolean result = false;
		StringBuilder errorMessage = new StringBuilder();
		Request request = new Request();
		request.setAction("UpdatePhoneInfo");
		request.setModule(module);
		request.setContractId(cid);
		request.setAttribute("pid", id);
		// For each row the phone is the three trimmed parts joined, and the format is the decimal
		// lengths of the first two parts. Parts "7", "347" and "2123456" give phone "73472123456"
		// and format "13". An empty phone sends an empty format.
		for (int i = 0; i < 5; i++) {			
			StringBuilder format = new StringBuilder();
			StringBuilder phone = new StringBuilder();
			String value = phones.get(i).getText(0).trim();
			phone.append(value);
			format.append(String.valueOf(value.length()));
			value = phones.get(i).getText(1).trim();
			phone.append(value);
			format.append(String.valueOf(value.length()));
			phone.append(phones.get(i).getText(2).trim());
			if (phone.length() == 0)
				format.setLength(0);
			request.setAttribute("phone"+(i+1), phone.toString());
			request.setAttribute("comment"+(i+1), comments.get(i).getText().trim());
			request.setAttribute("format"+(i+1), format.toString());
			
			// A non-empty number must have exactly 11 digits, and a comment without an 11-digit
			// number is also rejected. All rows are checked so that one dialog lists every failing
			// row.
			if (phone.length() > 0 && (phone.length() != 11)) {
				errorMessage.append(labels.get(i).getText());
				errorMessage.append(" - количество цифр в номере телефона, не равно 11\n");
			} else if ((phone.length() != 11) && (comments.get(i).getText().trim().length() > 0)) {
				errorMessage.append(labels.get(i).getText());
				errorMessage.append(" - не введен номер телефона или количество цифр в номере телефона, не равно 11\n");
			}
		}
		// Nothing is sent unless every row passed. The tree update event is published after the
		// send, whatever status it returned.
		if (errorMessage.length() == 0) {
			result = ClientUtils.checkStatus(parentFrame, TransferManager.getDocument(request, parentFrame));
			EventBus.publish(new UpdateContractTreeEvent(mid,cid));			
		} else {
			JOptionPane.showMessageDialog(ShellFrame.getFrame(), errorMessage.toString(),"Сообщение", JOptionPane.OK_OPTION);
		}
		return result;
	}
	
	@Override
	public void setData() {
		Request request = new Request();
		request.setModule(module);
		request.setAction("PhoneInfo");
		request.setContractId(cid);
		request.setAttribute("pid", id);
		setDocument(TransferManager.getDocument(request, parentFrame));
	}
	
	@Override
	public void setDocument(Document doc) {
		// A failed status leaves all rows unchanged.
		if (!ClientUtils.checkStatus(this, doc))
			return;
		Element phoneElem = XMLUtils.selectElement(doc, "//phone");
		for (int i = 0; i < 5; i++) {
			String l = XMLUtils.getAttribute(phoneElem, "pref"+(i+1),"");
			// A missing prefix falls back to a default label; this default has a trailing colon,
			// unlike the one set in jbInit.
			if (l.isEmpty()) l = "Телефон " + (i+1) + ":";
			labels.get(i).setText(l);
			String format = XMLUtils.getAttribute(phoneElem, "format"+(i+1),null);
			String phone = XMLUtils.getAttribute(phoneElem, "phone"+(i+1),"");
			// Anything other than exactly 11 digits clears all three parts.
			if (!phone.matches("^[0-9]{11}$")) {
				phones.get(i).setText(0, "");
				phones.get(i).setText(1, "");
				phones.get(i).setText(2, "");
			} else {
				// Without a valid two-digit format, numbers starting "73472" or "83472" default to
				// "13" and all others to "10". The first digit is the length of the first part and
				// the second the length of the bracketed part. "73472123456" with "13" gives "7",
				// "347", "2123456"; with "10" it gives "7", "", "3472123456".
				if (format == null || !format.matches("^[0-9]{2}$")) {
					if (phone.startsWith("73472") || phone.startsWith("83472")) {
						format = "13";
					} else {
						format = "10";
					}
				}
				int p1 = Utils.parseInt(format.substring(0, 1));
				int p2 = Utils.parseInt(format.substring(1));
				phones.get(i).setText(0, phone.substring(0, p1));
				phones.get(i).setText(1, phone.substring(p1, p1+p2));
				phones.get(i).setText(2, phone.substring(p1+p2));
			}
			comments.get(i).setText(XMLUtils.getAttribute(phoneElem, "comment"+(i+1),""));
		}
	}
}
