package com.velnenor.androidapp.cameraaddon.areffect.sticker3d.dlPackage
