package com.cyderex.example;

/** A bean of the example domain. */
public class Report extends Document {
}
