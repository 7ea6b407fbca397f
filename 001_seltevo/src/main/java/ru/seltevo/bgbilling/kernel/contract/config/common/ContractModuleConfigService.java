package ru.seltevo.bgbilling.kernel.contract.config.common;

import seltevo.billing.common.BGException;

import java.util.List;

import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Web service of the contracts' settings of a module (endpoint "ContractModuleConfigService").
 */
@WebService
@XmlSeeAlso( ContractModuleConfig.class )
public interface ContractModuleConfigService
{
	/**
	 * Keys the contracts have settings for in the module, sorted.
	 */
	List<String> getKeyList( int moduleId )
		throws BGException;

	/**
	 * Settings of the module's contracts.
	 * @param contractTitle part of the contract title, empty - any contract
	 * @param keys only these keys, empty - all keys
	 * @param sort "property:order" items as BGUTable.getSort gives them (order 1 - descending)
	 */
	SearchResult<ContractModuleConfig> searchContractModuleConfig( int moduleId, String contractTitle, String[] keys, String[] sort, Page page )
		throws BGException;
}
