package com.ms.com;

// TODO skeleton
public class ComFailException extends RuntimeException {
}
