package com.evlerio.reader.domain.cloud;

public class DkCloudPurchasedFiction extends DkCloudStoreBook {
}
