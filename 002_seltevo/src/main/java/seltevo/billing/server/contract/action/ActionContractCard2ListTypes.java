/*
 * Lists the card types that can be offered for a contract and writes them to a combo element.
 * Types are read from numbered setup keys contractcard.1, contractcard.2 and so on, each in the
 * form id:title with an optional group part. Entries can be filtered by the contract's groups.
 * Event handlers may then edit the list before it is written.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractCard;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.GetContractCardsList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.io.Base64;

public class ActionContractCard2ListTypes extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Element combo = createElement(rootNode, "combo");

        // The empty start value only lets the loop make its first pass.
        String card = "";

        Contract contract = null;
        List<ContractCard> cards = new ArrayList<ContractCard>();

        // With cid 0 or less, contract stays null and no entry is filtered by group.
        if (this.cid>0) {
            contract = new ContractManager(this.con).getContractByID(this.cid);
        }

        // Reading stops at the first missing key, so the numbering has to be unbroken: with keys
        // 1, 2 and 4 set, key 4 is never read.
        for ( int i=1; card!=null; i++ )
        {
            card = setup.get( "contractcard." + i, null );
            if ( card != null)
            {
                // A limit of 3 keeps any further colons inside the group part.
                String[] arr = card.split(":", 3);
                // An entry is kept when it has at least id and title, and either there is no
                // contract, no group part, or the contract's group mask shares a bit with the mask
                // built from that part.
                if ( arr.length > 1 && (contract == null || arr.length<=2 || (contract.getGroups()&Utils.enumToMask(arr[2])) != 0))
                {
                    ContractCard c = new ContractCard();
                    c.id = arr[0].trim();
                    c.title = arr[1];
                    cards.add(c);
                }
            }
        }

        GetContractCardsList event = new GetContractCardsList(this.userID, this.cid, cards);
        // Handlers get the same list object, so anything they add or remove shows up in the output
        // below.
        EventProcessor.getProcessor().processEvent(this.con, event);

        for (ContractCard c: cards) {
            Element el = createElement( combo, "el");
            el.setAttribute("id", c.id);
            el.setAttribute("title", c.title);
            // The title is Base64-encoded from UTF-8 bytes and then turned into the web form.
            String title_enc = Base64.encodeWeb( Base64.encode(c.title, "utf-8") );
            el.setAttribute("title_enc", title_enc);
        }
    }
}
