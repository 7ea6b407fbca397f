package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.contract.action.ActionContractCard2ListTypes;

/**
 * Список карт
 */
public class ActionCards
    extends ActionContractCard2ListTypes
{
}
