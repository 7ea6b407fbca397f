package ru.seltevo.bgbilling.kernel.contract.status.common;

import seltevo.billing.common.BGException;

import java.util.Date;

import javax.jws.WebService;

/**
 * Web service of the contract statuses (endpoint "ContractStatusMonitor").
 */
@WebService
public interface WSContractStatusMonitor
{
	/**
	 * Sets status statusId to the contracts cids for the period from dateFrom to dateTo (null -
	 * with no end), with the comment.
	 */
	void changeContractStatus( int[] cids, int statusId, Date dateFrom, Date dateTo, String comment )
		throws BGException;
}
