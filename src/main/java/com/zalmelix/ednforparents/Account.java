package com.zalmelix.ednforparents;

import androidx.appcompat.app.AppCompatActivity;

public class Account extends AppCompatActivity {
}
