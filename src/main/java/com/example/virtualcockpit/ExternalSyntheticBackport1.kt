package com.example.virtualcockpit
