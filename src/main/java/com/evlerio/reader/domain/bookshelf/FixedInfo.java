package com.evlerio.reader.domain.bookshelf;

public class FixedInfo {
}
