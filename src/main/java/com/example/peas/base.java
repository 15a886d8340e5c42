package com.example.peas;

/**
 * A well level row. The screen only names it as the type of its baseList.
 */
public class base {
}
