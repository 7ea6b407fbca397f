package ru.seltevo.bgbilling.kernel.module.api.common;

import seltevo.billing.common.BGException;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.kernel.module.api.common.bean.Service;

/**
 * Web service of the services of module instances (endpoint "Service").
 */
@WebService
public interface WSService
{
	/**
	 * Services of the module instance moduleId, by title.
	 */
	List<Service> serviceList( int moduleId )
		throws BGException;

	/**
	 * Adds (id -1 or less) or updates the service.
	 * @return the service's id
	 */
	int serviceUpdate( Service service )
		throws BGException;

	void serviceDelete( int id )
		throws BGException;
}
