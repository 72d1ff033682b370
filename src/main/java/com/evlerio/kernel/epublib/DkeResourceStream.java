package com.evlerio.kernel.epublib;

public class DkeResourceStream {
}
