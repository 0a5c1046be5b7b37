package com.mivevex.app3.loginfisrt;

// PLACEHOLDER: compile-only, to be written for real by its issue.
public class ScrollLayoutActivity extends com.mivevex.app3.activity.AppBaseActivity {
}
