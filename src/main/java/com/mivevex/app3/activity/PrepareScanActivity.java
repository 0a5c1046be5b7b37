package com.mivevex.app3.activity;

// PLACEHOLDER: compile-only, to be written for real by its issue.
public class PrepareScanActivity extends AppBaseActivity {
}
