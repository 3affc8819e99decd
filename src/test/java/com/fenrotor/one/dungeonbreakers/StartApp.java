package com.fenrotor.one.dungeonbreakers;

import com.fenrotor.AppStart;

/** The start of the app com.fenrotor.one.dungeonbreakers: see README. */
public class StartApp extends AppStart {
}
