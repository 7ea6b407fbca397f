/*
 * Lists a contract's memos as table rows holding the id, subject, visibility flag, time and author
 * name, all read through ContractMemoManager. A cid of 0 or below returns without output.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.UserMap;

public class ActionContractMemo extends ActionBase{
    @Override
    public void doAction()
            throws SQLException, BGException {
        int cid = getIntParameter( "cid", -1 );
        if( cid <= 0 )
            return;

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        List<ContractMemo> memoList = new ContractMemoManager( con ).getMemoList( cid, false );

        for( ContractMemo memo : memoList ) {
            Element element = createElement( data, "row" );
            element.setAttribute( "f0" , String.valueOf( memo.getId() ) );
            element.setAttribute( "f1" , memo.getSubject() );
            element.setAttribute( "f2" , String.valueOf( memo.isVisibled() ) );
            element.setAttribute( "f3" , TimeUtils.format( memo.getTime() , "dd.MM.yyyy HH:mm:ss" ) );
            // An unknown user id gives an empty author rather than the "?????" placeholder used by
            // the limit views; the user lookup runs twice per row.
            element.setAttribute( "f4" , UserMap.getUser( memo.getUserId() ) != null ? UserMap.getUser( memo.getUserId() ).getName() : "" );
        }
    }
}
