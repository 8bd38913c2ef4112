package com.ms.dll;

// TODO skeleton
public class Callback {
}
