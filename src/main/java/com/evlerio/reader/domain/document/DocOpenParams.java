package com.evlerio.reader.domain.document;

public class DocOpenParams {
}
