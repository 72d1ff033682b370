package com.evlerio.kernel.txtlib;

public class DktLayoutOption {
}
