/*
 * Shows and edits where one contract sits in a parent/child hierarchy, using the inherited
 * contract id cid and module id mid. setData asks the "contract.hierarchy" module for ContractInfo
 * and uses the returned status to show one of three cards: sub, free or super. The buttons on
 * those cards send AddSub or FreeContract requests through getDocument. After a successful change
 * the handler reloads the panel with setData and publishes an UpdateContractTreeEvent so listeners
 * on the EventBus can refresh. superId is filled only by setData, so openSuper depends on an
 * earlier setData for a sub contract.
 */
package seltevo.billing.module.contract.hierarchy;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelContractSelect;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.event.UpdateContractTreeEvent;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Uses a CardLayout keyed "sub", "free" and "super". CardLayout.show does nothing for an unknown
 * name, so only a status equal to one of these keys switches the visible card.
 */
public class HierarchyPanel extends BGPanel {

    /**
     * One bold font shared by the headline labels of all three cards.
     */
    private static final Font font = new Font("Arial", Font.BOLD, 16);
    /**
     * Id of this contract's super contract, read from the "super" element in setData. It is set
     * only when the status starts with "sub" and is not cleared for other statuses.
     */
    private String superId;
    /**
     * Title of the super contract, copied into superLabel by setData.
     */
    private String superTitle;
    /**
     * Filled by ClientUtils.buildList from the contract element in super mode. openSub casts each
     * item to ListItem and reads its "id" attribute.
     */
    private JList subList;
    private JLabel superLabel;
    private JLabel labelDepend;
    private CardLayout cardLayout;
    /**
     * The free card's selector serves two actions: setSuper reads a single super contract from it,
     * and addSub reads one or more sub contracts from it.
     */
    private BGControlPanelContractSelect contractSelectFreeMode;
    /**
     * The super card's selector is used only by addSub to choose new sub contracts.
     */
    private BGControlPanelContractSelect contractSelectSuperMode;
    /**
     * Both combos hold the items 0 and 1 added in jbInit. ClientUtils.getIDFromComboBox sends the
     * chosen one as sub_mode.
     */
    private BGComboBox subModeFreeMode;
    private BGComboBox subModeSuperMode;

    /**
     * All the components are created here, before jbInit runs, because jbInit places these fields
     * into layouts and attaches listeners to them.
     */
    public HierarchyPanel() {
        super();
        subList = new JList();
        superLabel = new JLabel();
        labelDepend = new JLabel();
        cardLayout = new CardLayout();
        contractSelectFreeMode = new BGControlPanelContractSelect(false);
        contractSelectSuperMode = new BGControlPanelContractSelect(false);
        subModeFreeMode = new BGComboBox();
        subModeSuperMode = new BGComboBox();

        jbInit();
    }

    /**
     * Builds the three cards and wires every button. The buttons are local variables, so they can
     * be reached only through the listeners registered here.
     */
    private void jbInit() {

        superLabel.setHorizontalAlignment(SwingConstants.CENTER);

        JButton setSuperButton = new JButton("Установить супердоговор");
        JButton addSubButton = new JButton("Добавить субдоговора");

        // "свободный" режим
        JPanel freePanel = new JPanel(new GridBagLayout());
        JLabel label = new JLabel("Договор независим");
        label.setFont(font);
        // In the free card, rows 0 and 1 each span three columns. Row 2 puts the combo, which
        // takes the spare width through weightx 1.0, beside the two buttons.
        freePanel.add(label,
              new GridBagConstraints(0, 0, 3, 1, 0, 0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
        freePanel.add(contractSelectFreeMode,
              new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(5, 5, 5, 5), 0, 0));
        freePanel.add(subModeFreeMode, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 5, 5, 0), 0, 0));
        freePanel.add(setSuperButton, new GridBagConstraints(1, 2, 1, 1, 0, 0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(5, 5, 5, 0), 0, 0));
        freePanel.add(addSubButton, new GridBagConstraints(2, 2, 1, 1, 0, 0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(5, 5, 5, 5), 0, 0));

        // This strut has weighty 1.0, so it takes the leftover height and keeps the rows above it
        // packed at the top.
        freePanel.add(Box.createVerticalStrut(2),
              new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0,
                  GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                  new Insets(5, 5, 5, 5), 0, 0));

        // "супердоговор" режим
        JButton openSub = new JButton("Открыть субдоговор");
        JButton freeSub = new JButton("Освободить субдоговор");
        JButton addSub = new JButton("Добавить субдоговор");
        JPanel superPanel = new JPanel(new GridBagLayout());
        label = new JLabel("Договор является супердоговором для");
        label.setFont(font);
        // Shows four rows at once; more rows than that scroll inside the JScrollPane added below.
        subList.setVisibleRowCount(4);
        superPanel.add(label,
                       new GridBagConstraints(0, 0, 2, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(5, 5, 0, 0), 0, 0));
        // The list spans columns 0–1 and rows 1–3 with weights in both directions, so it grows
        // with the panel. The open and free buttons sit in column 2 beside it.
        superPanel.add(new JScrollPane(subList),
                       new GridBagConstraints(0, 1, 2, 3, 1.0, 1.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH,
                                              new Insets(5, 5, 0, 0), 0, 0));
        superPanel.add(openSub,
                       new GridBagConstraints(2, 1, 1, 1, 0, 0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(5, 5, 0, 5), 0, 0));
        superPanel.add(freeSub,
                       new GridBagConstraints(2, 2, 1, 1, 0, 0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(5, 5, 0, 5), 0, 0));
        superPanel.add(Box.createVerticalStrut(2),
                       new GridBagConstraints(1, 3, 2, 1, 0.0, 1.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.VERTICAL,
                                              new Insets(5, 5, 0, 5), 0, 0));
        // The bottom row of the super card repeats the free card's add controls: selector,
        // balance-mode combo and add button.
        superPanel.add(contractSelectSuperMode,
                       new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(5, 5, 5, 0), 0, 0));
        superPanel.add(subModeSuperMode,
                       new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(5, 5, 5, 0), 0, 0));
        superPanel.add(addSub,
                       new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 5, 0, 5), 0, 0));

        // "субдоговор" режим
        JPanel subPanel = new JPanel(new GridBagLayout());
        JButton openButton = new JButton("Открыть супердоговор");
        JButton freeButton = new JButton("Освободить договор");
        labelDepend.setHorizontalAlignment(SwingConstants.CENTER);
        labelDepend.setFont(font);
        superLabel.setFont(font);
        // The sub card has two stacked headline rows: the relationship text set in setData and the
        // super contract's title. Below them the open and free buttons split the width evenly
        // through weightx 0.5 each.
        subPanel.add(labelDepend,
                     new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(5, 5, 0, 0), 0, 0));
        subPanel.add(superLabel,
                     new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(5, 5, 0, 0), 0, 0));
        subPanel.add(openButton,
                     new GridBagConstraints(0, 2, 1, 1, 0.5, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(15, 5, 0, 5), 0, 0));
        subPanel.add(freeButton,
                     new GridBagConstraints(1, 2, 1, 1, 0.5, 0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(15, 5, 0, 5), 0, 0));
        subPanel.add(Box.createVerticalStrut(2),
                     new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.VERTICAL,
                                            new Insets(0, 5, 0, 5), 0, 0));

        // The card names must match the status strings the server returns, because setData passes
        // status straight to cardLayout.show.
        this.setLayout(cardLayout);
        this.add(subPanel, "sub");
        this.add(freePanel, "free");
        this.add(superPanel, "super");

        // The ids 0 and 1 match the mode values that setData compares as the strings "0" and "1"
        // when it builds the sub-card text.
        subModeFreeMode.addItem(new ComboBoxItem(0, "зависимый баланс"));
        subModeFreeMode.addItem(new ComboBoxItem(1, "независимый баланс"));
        subModeSuperMode.addItem(new ComboBoxItem(0, "зависимый баланс"));
        subModeSuperMode.addItem(new ComboBoxItem(1, "независимый баланс"));

        // обработчики ----------------------------------------------------------
        addSubButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (JOptionPane.showConfirmDialog(HierarchyPanel.this,
                        "Добавить субоговора?", "Добавление субдоговоров",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    addSub(contractSelectFreeMode, subModeFreeMode);
                }
            }
        });

        // A double left click opens the selected sub contract, the same as the "Открыть
        // субдоговор" button. Single clicks and other buttons are ignored.
        subList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    if (e.getClickCount() == 2) {
                        openSub();
                    }
                }
            }
        });

        openSub.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openSub();
            }
        });

        // Makes the contract picked in the free-mode selector the super of this one, only after
        // confirmation. The balance mode comes from the free-mode combo.
        setSuperButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (JOptionPane.showConfirmDialog(HierarchyPanel.this,
                        "Установить супердоговор?",
                        "Установка супердоговора",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    setSuper(subModeFreeMode);
                }
            }
        });
        openButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openSuper();
            }
        });

        // Frees the contract shown by this panel from its super, after confirmation.
        freeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (JOptionPane.showConfirmDialog(HierarchyPanel.this,
                        "Освободить этот договор?", "Освобождение договора",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    freeThis();
                }
            }
        });

        // Same flow as the free card's add button, but it reads the super card's selector and
        // combo.
        addSub.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (JOptionPane.showConfirmDialog(HierarchyPanel.this,
                        "Добавить субдоговора?", "Добавление субдоговоров",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    addSub(contractSelectSuperMode, subModeSuperMode);
                }
            }
        });

        // Frees only the sub currently selected in subList; see freeSub.
        freeSub.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (JOptionPane.showConfirmDialog(HierarchyPanel.this,
                        "Освободить выбранные субдоговора?",
                        "Освобождение субдоговоров",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    freeSub();
                }
            }
        });
    }

    @Override
    public void setData() {
        Request request = new Request();
        request.setModule("contract.hierarchy");
        request.setAction("ContractInfo");
        request.setContractID(cid);

        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc)) {
            Element contract = XMLUtils.getElement(doc, "contract");

            String status = contract.getAttribute("status");
            // The card is switched before any field is filled, so the chosen card is shown even if
            // the later reads from the element fail.
            cardLayout.show(this, status);
            // если такое тип - это субдоговор
            if (status.startsWith("sub")) {
                // Expects a "super" child element carrying "id" and "title" attributes whenever
                // the status starts with "sub".
                Element superEl = XMLUtils.getElement(contract, "super");
                superId = superEl.getAttribute("id");
                superTitle = superEl.getAttribute("title");
                superLabel.setText(superTitle);
                String mode = contract.getAttribute("mode");
                if (mode.equals(String.valueOf(0))) {
                    labelDepend.setText("Договор является субдоговором с зависимым балансом для");
                } else if (mode.equals(String.valueOf(1))) {
                    labelDepend.setText("Договор является субдоговором с независимым балансом для");
                } else {
                    labelDepend.setText("???");
                }
            } // иначе - это супердоговор
            else if (status.equals("super")) {
                ClientUtils.buildList(subList, contract);
            }
        }
    }

    @Override
    public void init(JFrame frame, String tabTitle, int mid) {
        super.init(frame, tabTitle, mid);
        contractSelectFreeMode.init(frame, tabTitle, mid);
        contractSelectSuperMode.init(frame, tabTitle, mid);
    }

    /**
     * The selector returns ids as a comma-separated string, and only exactly one id is accepted.
     * For example "15" is sent as super=15 with sub=cid, while "15,16" or a blank value shows an
     * error instead. The local superId here hides the field; the field itself is refreshed by the
     * setData call after success.
     */
    private void setSuper(BGComboBox subMode) {
        String superId = contractSelectFreeMode.getContracts();
        if (!Utils.isBlankString(superId) && superId.indexOf(",") < 0) {
            Request request = new Request();
            request.setModule("contract.hierarchy");
            request.setAction("AddSub");
            request.setAttribute("super", superId);
            request.setAttribute("sub", cid);
            request.setAttribute("sub_mode", ClientUtils.getIDFromComboBox(subMode));
            Document doc = getDocument(request);
            if (ClientUtils.checkStatus(this, doc)) {
                // Reloads first so the panel shows its new card, then notifies the contract tree
                // about cid.
                setData();
                EventBus.publish(new UpdateContractTreeEvent(mid, cid));
            }
        } else {
            JOptionPane.showMessageDialog(this,
                    "Выберите один супердоговор!",
                    "Ошибка", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Sends one AddSub request per comma-separated id with super set to cid, and every request
     * uses the same balance mode. For example "7, 9" becomes the tokens "7" and " 9", trimmed to
     * "9", so two requests are sent. A failure on one id does not stop the requests for the rest.
     */
    private void addSub(BGControlPanelContractSelect contractSelect, BGComboBox subMode) {
        String subIdList = contractSelect.getContracts();
        if (!Utils.isBlankString(subIdList)) {
            StringTokenizer st = new StringTokenizer(subIdList, ",");
            // Records whether at least one request succeeded, so setData runs once after the loop
            // instead of once per id.
            boolean wasAdd = false;
            for (; st.hasMoreTokens();) {
                Request req = new Request();
                req.setModule("contract.hierarchy");
                req.setAction("AddSub");
                req.setAttribute("super", cid);
                req.setAttribute("sub", st.nextToken().trim());
                req.setAttribute("sub_mode", ClientUtils.getIDFromComboBox(subMode));
                Document doc = getDocument(req);
                if (ClientUtils.checkStatus(this, doc)) {
                    wasAdd = true;
                    // An event is published for each successful request, so adding two subs
                    // publishes two events for cid.
                    EventBus.publish(new UpdateContractTreeEvent(mid, cid));
                }
            }
            if (wasAdd) {
                setData();
            }
        } else {
            JOptionPane.showMessageDialog(this,
                    "Выберите субдоговора!",
                    "Ошибка", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Sends FreeContract for cid itself. On success it reloads, which normally switches this panel
     * to another card, and notifies the tree.
     */
    private void freeThis() {
        Request req = new Request();
        req.setModule("contract.hierarchy");
        req.setAction("FreeContract");
        req.setContractID(cid);
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(this, doc)) {
            setData();
            EventBus.publish(new UpdateContractTreeEvent(mid, cid));
        }
    }

    /**
     * Takes the id of the selected list entry through ClientUtils.getIDFromList. If nothing usable
     * is selected it returns silently, without the error dialog that openSub shows.
     */
    private void freeSub() {
        String id = ClientUtils.getIDFromList(subList);
        if (Utils.notBlankString(id)) {
            Request req = new Request();
            req.setModule("contract.hierarchy");
            req.setAction("FreeContract");
            // The freed sub's id goes in the request, but the event below is published for cid,
            // the contract this panel shows.
            req.setContractID(id);
            Document doc = getDocument(req);
            if (ClientUtils.checkStatus(this, doc)) {
                setData();
                EventBus.publish(new UpdateContractTreeEvent(mid, cid));
            }
        }
    }

    /**
     * Opens the super contract stored by the last setData. If superId is not a number,
     * Utils.parseInt is given 0 as its fallback.
     */
    private void openSuper() {
        openContract(Utils.parseInt(superId, 0));
    }

    /**
     * Opens the sub contract selected in subList, reading the id from the ListItem's "id"
     * attribute with 0 as the parse fallback. With no selection it shows an error dialog and opens
     * nothing.
     */
    private void openSub() {
        ListItem li = (ListItem) subList.getSelectedValue();
        if (li == null) {
            JOptionPane.showMessageDialog(this,
                    "Выберите субдоговор!",
                    "Ошибка", JOptionPane.ERROR_MESSAGE);
        } else {
            openContract(Utils.parseInt(((String) li.getAttribute("id")), 0));
        }
    }
}
