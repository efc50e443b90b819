/*
 * Stand-in for the host platform's transaction routing. The host sends the transaction to the
 * node named by the head items OIP and OPT; this stand-in prints the call and answers 0.
 */
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

public class HiAtcLib {

    public static int hstThdTxn(HiATLParam args, HiMessageContext ctx, String txnCod, String svrObj,
            int a, int b, int c) throws HiException {
        HiMessage mess = ctx.getCurrentMsg();
        System.out.println("hstThdTxn " + txnCod + " " + svrObj + " to " + mess.getHeadItem("OIP") + ":"
                + mess.getHeadItem("OPT"));
        return 0;
    }
}
