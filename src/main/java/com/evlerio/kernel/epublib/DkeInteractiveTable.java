package com.evlerio.kernel.epublib;

public class DkeInteractiveTable {
}
