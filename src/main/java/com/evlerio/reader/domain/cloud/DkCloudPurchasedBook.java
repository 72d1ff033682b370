package com.evlerio.reader.domain.cloud;

public class DkCloudPurchasedBook extends DkCloudStoreBook {
}
