package com.google.atap.tangoservice;

parcelable ImageFrame;
