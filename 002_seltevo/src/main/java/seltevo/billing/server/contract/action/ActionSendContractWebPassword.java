/*
 * Emails the web login data of contract cid: the server URL from setup, the contract title as
 * login, and its password. The addresses in the "to" parameter have their personal names set in
 * the mail.encoding charset, which defaults to koi8-r. The message goes out through MailMsg, and
 * its result becomes the response message.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.util.MailMsg;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Отправка на email данных для Web.
 */

public class ActionSendContractWebPassword extends ActionBase
{
    @Override()
    public void doAction() throws SQLException, BGException
    {
    	ContractManager contractManager = new ContractManager(con);
        Contract contract = contractManager.getContractById(cid);
        StringBuffer body = new StringBuffer();

        body.append("URL сервера (личного кабинета): ");
        body.append(setup.get("web.mail.server.url", null));
        body.append("\nЛогин:  \t");
        body.append(contract.getTitle());
        body.append("\nПароль: \t");
        body.append(contract.getPswd());
        
        String encoding = setup.get("mail.encoding", "koi8-r");
        
        try
        {
            // принимаем адреса через парсер
            InternetAddress[] addresses = InternetAddress.parse(getParameter("to").replaceAll("\n", ", "));
            
            // и меняем принятые адреса на адреса в кодировке mail.encoding
            for (InternetAddress address : addresses)
            {
                try
                {
                    // Setting the personal name again with a charset makes the name be encoded in
                    // that charset in the header.
                    address.setPersonal(address.getPersonal(), encoding);
                }
                catch (UnsupportedEncodingException e)
                {
                    // With an unsupported charset the trace is printed and the address keeps its
                    // previous name.
                    e.printStackTrace();
                }
            }
            
            MailMsg mailMsg = new MailMsg(setup);
            // The body's content type names the same charset as the address headers.
            mailMsg.sendMessage(InternetAddress.toString(addresses), "Данные по договору № " + contract.getTitle(),
                    body.toString(), "text/plain; charset=" + encoding);
            setMsg(mailMsg.getResult());
        }
        catch (AddressException e)
        {
           // An unparseable address list fails the action with the parser's message.
           throw new BGException(e.getMessage());
        }
    }
}
