/*
 * Prepares the contract tariff plan form: for an existing binding it emits its plan id, dates,
 * comment and position, then lists the tariff plans to choose from. The current plan id, or 0 for
 * "new", is passed to that listing. With useFilter=1 the contract's groups, face and title are
 * read and handed to a filtering overload; otherwise the unfiltered overload is used.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.ContractTariffManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Редактирование тарифного плана договора и список доступных тарифных планов
 */
public class ActionContractTariffPlan
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        String id = getParameter( "id");

        // id is mandatory; "new" means a blank form with no tariffPlan element.
        if( id == null)
            throw new BGIllegalArgumentException();


        String tpid = "0";
        if( !"new".equals( id))
        {
            Element tariffPlan = createElement( rootNode, "tariffPlan");
            
            ContractTariffManager manager = new ContractTariffManager( con);
            // A non-numeric id becomes -1 before the lookup.
            ContractTariff contractPlan = manager.getContractTariffByID( Utils.parseInt( id, -1));

            tpid = String.valueOf( contractPlan.getTariffPlanID());            
            tariffPlan.setAttribute( "tpid", String.valueOf( contractPlan.getTariffPlanID()));            
            tariffPlan.setAttribute( "date1", TimeUtils.formatDate( contractPlan.getDate1()));
            tariffPlan.setAttribute( "date2", TimeUtils.formatDate( contractPlan.getDate2()));
            tariffPlan.setAttribute( "comment", contractPlan.getComment());
            tariffPlan.setAttribute( "pos", String.valueOf( contractPlan.getPos()));
        }
        
        // mid here is read from the request with default -1 and hides the inherited field.
        boolean showUsed = getIntParameter( "showUsed", 0) == 1;
        int mid = getIntParameter( "mid", -1);
        
        boolean useFilter = getIntParameter( "useFilter", 0) == 1;
        if( useFilter)
        {
            // A local cid from the request hides the inherited one; when it is negative the action
            // returns without any tariffPlans element.
            int cid = getIntParameter( "cid", -1);
            if( cid < 0)
                return;
            
            long groups = 0;
            int face = 0;
            String title = "";
            
            String query = "SELECT gr, fc, title FROM contract WHERE id=?";
            
            PreparedStatement ps = con.prepareStatement( query);
            // The finally closes the statement even if binding or the query throws; the result set
            // is closed only on the normal path.
            try
            {
                ps.setInt( 1, cid);
                ResultSet rs = ps.executeQuery();
                // If several rows matched, the last one's values would win; with no row the
                // defaults 0, 0 and an empty title are passed on.
                while( rs.next())
                {
                    groups = rs.getLong( "gr");
                    face = rs.getInt( "fc");
                    title = rs.getString( "title");
                }
                rs.close();
            }
            finally
            {
                ps.close();
            }
            
            // tpid is "0" for a new binding, so the listing receives plan id 0.
            listAvaliableTariffPlans( createElement( rootNode, "tariffPlans"), Utils.parseInt( tpid), showUsed, mid, groups, face, title);
        }
        else
        {
            listAvaliableTariffPlans( createElement( rootNode, "tariffPlans"), Utils.parseInt( tpid), showUsed, mid);
        }
    }
}
