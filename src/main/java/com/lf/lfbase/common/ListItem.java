package com.lf.lfbase.common;

public final class ListItem
{
}
