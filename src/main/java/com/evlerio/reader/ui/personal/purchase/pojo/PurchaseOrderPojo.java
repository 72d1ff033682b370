package com.evlerio.reader.ui.personal.purchase.pojo;

import com.evlerio.reader.common.webservices.WebQueryResultBase;

/**
 * 生成支付请求的服务端返回值的Pojo类
 */
public class PurchaseOrderPojo extends WebQueryResultBase {
	
	// 支付订单Id
	public String mTransId;
}
