/*
 * Date filter that reuses the inherited contract date filter, passing the code 13 both when
 * setting up parameters and when filtering.
 */
package seltevo.billing.module.contract.object;

import seltevo.billing.module.contract.ContractFilter_Date;

import org.w3c.dom.Element;

public class ObjectFilter_Date extends ContractFilter_Date
{
    public void setParametersList(Element el)
    {
        setParameters(el, "13", true, false);
    }

    public void doFilter(boolean new_page)
    {
        doFilter(13, new_page);
    }
}
