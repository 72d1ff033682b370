package com.evlerio.reader.domain.document.epub;

public class DkFeature {
}
