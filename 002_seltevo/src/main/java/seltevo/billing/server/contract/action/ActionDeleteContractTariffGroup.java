/*
 * Deletes a contract tariff group by id. The delete is refused when date checking is on for this
 * action and either bound of the group's period lies in a closed period.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariffGroup;
import seltevo.billing.server.contract.bean.ContractTariffGroupManager;

import java.sql.SQLException;
import java.util.Date;

public class ActionDeleteContractTariffGroup extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter( "id", -1 );

        ContractTariffGroupManager man = new ContractTariffGroupManager( con );
        // The group is loaded only when checking is enabled; with checking off, the delete runs
        // without any lookup.
        if( isDateCheckingEnabled( "ActionDeleteContractTariffGroup" ) )
        {
            ContractTariffGroup tar = man.getContractTariffGroupByID(id);
            if( tar != null )
            {
                // Both stored bounds are converted to Date before the closed-period check.
                Date date1 = TimeUtils.convertCalendarToDate( tar.getDate1() );
                Date date2 = TimeUtils.convertCalendarToDate( tar.getDate2() );
                if( !checkDatesByClosedDate( date1, null ) || !checkDatesByClosedDate( date2, null ) )
                {
                    throw new BGException( "Период тарифа пересекается с закрытым периодом!" );
                }       
            }
        }
        // This line is also reached when the group was not found during the check, and the id is
        // passed on as given, -1 included.
        man.deleteContractTariffGroup( id );
    }
}
