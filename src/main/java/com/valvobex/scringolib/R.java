package com.valvobex.scringolib;

public final class R {
}
