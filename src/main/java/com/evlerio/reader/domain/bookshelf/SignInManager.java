package com.evlerio.reader.domain.bookshelf;

public class SignInManager {
    public static SignInManager get() { return null; }
}
