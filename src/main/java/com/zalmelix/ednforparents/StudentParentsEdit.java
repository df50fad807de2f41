package com.zalmelix.ednforparents;

import androidx.fragment.app.Fragment;

public class StudentParentsEdit extends Fragment {
}
