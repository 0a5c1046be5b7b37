package com.mivevex.app3.fragment;

// PLACEHOLDER: compile-only, to be written for real by its issue.
public class UserProfileFragment extends MainFragmentBase {
    public static UserProfileFragment newInstance() { return new UserProfileFragment(); }
}
