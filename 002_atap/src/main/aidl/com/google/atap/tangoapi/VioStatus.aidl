package com.google.atap.tangoapi;

parcelable VioStatus;
