package com.velnenor.androidapp.cameraaddon.areffect.scan3d
